package san.interpreter.BSH;

import bsh.Interpreter;

import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;

import san.applicationRepository.BshCodePkg;
import san.core.Kernel;
import san.core.ProcessApplication;
import san.core.ProcessCapsule;
import san.data.TransmitCapsule;
import san.ident.Guid;
import san.interpreter.IInterpreter;
import san.interpreter.InterpretManager;
import san.localization.Localization;
import san.logging.ILogger;
import san.logging.LoggerFactory;

/**
 * BshInterpreter class (BeanShell) for exc. process capsule or process application.
 *
 */
public class BshInterpreter extends Thread implements IInterpreter
{


  /**
   * Static thread ID.
   */
  private static int threadId = 0;
  /**
   * logger.
   */
  private static final transient Logger log = Logger.getLogger(BshInterpreter.class);
  /**
   * Manage all interpreters.
   */
  private InterpretManager interpretManager;
  /**
   * running flag.
   */
  private boolean running;
  /**
   * Capsule input queue.
   */
  private Queue<TransmitCapsule> data;
  /**
   * Arguments for application.
   */
  private String[] attributes;
  /**
   * Reference for kernel of p2p network application. If BSH required part of Kernel, it use this reference.
   */
  private Kernel kernel;
  /**
   * running application ID.
   */
  private Guid runningAplIdent;
  /**
   * Indicator, if started by user.
   */
  private boolean startByUser;
  /**
   * Executable. ProcessApplication or ProcessCapsule. 
   */
  private san.core.Process executed = null;
  /**
   * 
   * @param interpretManager 
   * @param kernel 
   */
  public BshInterpreter(InterpretManager interpretManager,Kernel kernel)
  {
    this.interpretManager = interpretManager;    
    this.kernel = kernel;
    data = new LinkedList<TransmitCapsule>();
    this.setName(String.format("BSH interpreter thread %d", threadId));
    threadId++;
  }
  /*
   * Main body.
   * Run proper program. Sent capsule that required return.
   * @see java.lang.Thread#run()
   */
  public void run()
  {
    running = true;
    try
    {
      BshCodePkg codePackage = (BshCodePkg) executed.getCodePackage();
      Interpreter i = new Interpreter();
      i.setExitOnEOF(false);
      if(executed instanceof ProcessApplication)
      {
        executed.setState(san.core.Process.State.RUNNING);
        ProcessApplication pa = (ProcessApplication)executed;
        String mainClass = codePackage.getManifestPropertyValue("Application-Main-Class");
        InputStreamReader isr = new InputStreamReader(codePackage.getApplicationMainClass());
        i.eval(isr);
        i.set("applicationAPI", pa);
        i.set("Guid", pa.getId());
        i.set("args", pa.getArgs());
        i.eval(mainClass + " main = new " + mainClass + "();");
        i.eval("main.main(args,applicationAPI,Guid);");
        executed.setState(san.core.Process.State.FINISHED);
        isr.close();
      }
      else if(executed instanceof ProcessCapsule)
      {
        executed.setState(san.core.Process.State.RUNNING);
        ProcessCapsule pc = (ProcessCapsule)executed;
        String mainClass = codePackage.getManifestPropertyValue("Capsule-Main-Class");
        InputStreamReader isr = new InputStreamReader(codePackage.getCapsuleMainClass());
        i.eval(isr);
        i.set("capsuleAPI", pc);
        i.eval(mainClass + " main = new " + mainClass + "();");
        i.eval("main.main(capsuleAPI);");
        executed.setState(san.core.Process.State.FINISHED);
        isr.close();
        
        if(pc.isSendCapsuleOnExit())
        {
          TransmitCapsule tc = pc.getCapsule();
          tc.setOver(null);
          tc.setPrev(null);
          if(log.isDebugEnabled())
          {
            log.debug("send capsule on exit ("+tc+")");
          }
          kernel.sendCapsule(tc);
        }
      }
    }
    catch (Exception e)
    { 
      // A failed process is over too, so those waiting for it go on.
      executed.setState(san.core.Process.State.STOPPED);
      LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000031")+" "+e, ILogger.LogType.ERROR);
      e.printStackTrace();
    }
    finally
    {
      running = false;
      interpretManager.interpretingEnded(this);
    }
  }
  /*
   * 
   * @return Process executable context.
   * @see san.interpreter.IInterpreter#getProcess()
   */
  public san.core.Process getProcess()
  {
    return executed;
  }
  
  
  /*
   * @return True, if running.
   */
  public boolean isInterpreting()
  {
    return running;
  }
  /**
   * Run process by BSH interpreter.
   * @param executable Executable (must be application or capsule).
   */
  public void runProcess(san.core.Process executable)
  {
    this.executed = executable;
    if(executable instanceof ProcessApplication){
      attributes = ((ProcessApplication)executable).getArgs();
    }else if(executable instanceof ProcessCapsule){
      data.add(((ProcessCapsule)executable).getCapsule());
    }
    start();
  }
  /**
   * Stub.
   * @return Always null.
   */
  public san.core.Process terminate()
  {
    return null;
  }
  /**
   * Add data to data queue.
   * @param data New data.
   */
  public synchronized void addData(TransmitCapsule data)
  {
    this.data.add(data);
    notifyAll();
  }
  
  public Guid getRunningAplIdent()
  {
    return runningAplIdent;
  }
  /**
   * 
   * @param runningAplIdent see {@link #runningAplIdent}
   */
  public void setRunningAplIdent(Guid runningAplIdent)
  {
    this.runningAplIdent = runningAplIdent;
  }
  
  public void setStartByUser(boolean startByUser)
  {
    this.startByUser = startByUser;
  }

}
