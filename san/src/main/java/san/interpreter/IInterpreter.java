package san.interpreter;

/**
 * Interface represent scheduler (Fiber or Thread because of BSH interpreter). 
 */
public interface IInterpreter
{
  public void runProcess(san.core.Process runnable);
  
  public san.core.Process terminate();
  
  public san.core.Process getProcess();
  
  public boolean isInterpreting();
}
