package san.interpreter;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import san.applicationRepository.BshCodePkg;
import san.applicationRepository.CodePackage;
import san.applicationRepository.SanCodePkg;
import san.core.IScheduler;
import san.core.Kernel;
import san.core.fiber.settings.FiberSettings;
import san.ident.Guid;
import san.interpreter.BSH.BshInterpreter;
import san.interpreter.sanint.classLoading.Reference;
import san.interpreter.sanint.fiber.SanFiberInterpreter;

/**
 * Run application and capsule programs with proper interpreters : SAN int, BSH or Scipot. 
 */

public class InterpretManager
{
  /**
   * Reference for main class of p2p kernel. If application needs to work with any part of kernel, it use this reference. 
   */
  private Kernel kernel = null;
  /**
   * Scheduler implementation. (For threads, may be Fibers...)
   */
  private IScheduler scheduler = null;
  /**
   * Map of interpreters. Except San fiber interpreters.
   */
  private Map<String, IInterpreter> interpreters;
  /**
   * Map of information about runing applications. 
   */
  private Map<Guid, Reference> runningApplications;  
  /**
   * Count of CPU.
   */
  private final int CPU_COUNT = FiberSettings.getInstance().getVirtualCPUCount();
  /**
   * Array of fiber interpreters.
   */
  private SanFiberInterpreter[] sanFiberInterpreterArray;
  /*
   * Init maps and try to start fiber interpreter ({@link #sanFiberInterpreterArray sanFiberInterpreterArray})
   */
  public InterpretManager(Kernel kernel)
  {
    this.kernel = kernel;
    interpreters = new TreeMap<String, IInterpreter>();
    runningApplications = new HashMap<Guid, Reference>();
    sanFiberInterpreterArray = SanFiberInterpreter.startInterpreters(this, kernel, CPU_COUNT);
  }
  /**
   * Add running application to write about it.
   * @param guid Guid ID for application.
   * @param reference Reference for application (include Guid).
   */
  public void addRunningApplication(Guid guid,Reference reference)
  {
    runningApplications.put(guid, reference);
  }
  /**
   * Remove running application (from list). 
   * @param guid Guid ID for application.
   */
  public void removeRunningApplication(Guid guid)
  {
    runningApplications.remove(guid);
  }
  /**
   * Return application reference from map. 
   * @param guid Guid ID for application.
   * @return Reference for application parts(include Guid).
   */
  public Reference getRunningApplication(Guid guid)
  {
    return runningApplications.get(guid);
  }
  /**
   * 
   * @param pkg Code package of application or capsule.
   * @return BSH interpreter, or interpreter registered for the package class.
   */
  public IInterpreter getInterpreter(CodePackage pkg)
  {
    if(pkg instanceof BshCodePkg){
      BshInterpreter bsh = new BshInterpreter(this,kernel); 
      return bsh;
    }else if(pkg instanceof SanCodePkg){
      throw new RuntimeException("SanInterpreter is not supported anymore");
    }else{
      return interpreters.get(pkg.getClass().getName());
    }
  }
  /**
   * 
   * @return BSH interpreter.
   */
  public IInterpreter getBshInterpreter(){
    return new BshInterpreter(this,kernel);
  }
  /**
   * 
   * @param cpuIndex Index of processor.
   * @return SAN fiber interpreter.
   */
  public IInterpreter getSanFiberInterpreter(int cpuIndex){
    return sanFiberInterpreterArray[cpuIndex];
  }
  /**
   * Notify scheduler that process end.
   * @param processable Ended process.
   */
  public void interpretingEnded(san.core.Process processable)
  {
    scheduler.intepretingEnded(processable);
  }
  /**
   * Notify scheduler that process end.
   * @param processable Interpreter whose process ended.
   */
  public void interpretingEnded(IInterpreter processable)
  {
    scheduler.intepretingEnded(processable.getProcess());
  }
  
  public IScheduler getScheduler()
  {
    return scheduler;
  }

  /**
   * 
   * @param scheduler see {@link #scheduler}
   */
  public void setScheduler(IScheduler scheduler)
  {
    this.scheduler = scheduler;
  }

}
