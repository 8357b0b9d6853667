package com.syleren.a2.watersort.device;

/** Tracks one control command from its write through confirmation or failure. */
public final class ControlExecution{
  public static final String POLICY="a2-control-execution/3";
  public static final long CONFIRM_MS=1_000;
  private static final long FRICTION_RECHECK_DELAY_MS=200;
  /**
   * Holds one of idle, writing, confirming, friction-recheck, confirmed, the *-unconfirmed states,
   * unconfirmed, mode-lost or parameters-mismatch.
   */
  public String state="idle",confirmation="none";
  /**
   * -1 marks a time that has not been recorded yet.
   */
  public long attemptedAt=-1,writtenAt=-1,confirmedAt=-1,arrivalEvidenceAt=-1;
  public int requestedMode=-1;
  private long queryAt=-1,firstFrictionMismatchAt=-1,frictionRecheckAt=-1;
  private int[]parameters,previousFriction,previousFrictionWrite;
  private boolean fullZeroReadbackRequired;
  private int priorMode;
  private long priorModeAt;
  public void retire(){
    state="idle";confirmation="none";parameters=previousFriction=previousFrictionWrite=null;requestedMode=-1;
    queryAt=attemptedAt=writtenAt=confirmedAt=arrivalEvidenceAt=firstFrictionMismatchAt=frictionRecheckAt=-1;fullZeroReadbackRequired=false;
  }
  public void begin(int m,int[]p,long at,int priorMode,long priorModeAt){begin(m,p,at,priorMode,priorModeAt,null);}
  /** @param priorFriction is kept only when the prior and requested modes are both 0 and it differs from the request. */
  public void begin(int m,int[]p,long at,int priorMode,long priorModeAt,int[]priorFriction){begin(m,p,at,priorMode,priorModeAt,priorFriction,false);}
  /** @param fullZeroReadbackRequired confirms the command only through a complete readback. */
  public void begin(int m,int[]p,long at,int priorMode,long priorModeAt,int[]priorFriction,boolean fullZeroReadbackRequired){begin(m,p,at,priorMode,priorModeAt,priorFriction,fullZeroReadbackRequired,null);}
  /** @param priorFrictionWrite is kept only for a mode-0 to mode-0 command that requires a full readback. */
  public void begin(int m,int[]p,long at,int priorMode,long priorModeAt,int[]priorFriction,boolean fullZeroReadbackRequired,int[]priorFrictionWrite){
    // Clears the previous command first. The parameters are cloned, so later changes to the
    // caller's array cannot alter the request.
    retire();requestedMode=m;parameters=p.clone();attemptedAt=at;this.priorMode=priorMode;this.priorModeAt=priorModeAt;state="writing";this.fullZeroReadbackRequired=fullZeroReadbackRequired;
    // A prior friction equal to the request is not kept, because such a readback would not be a
    // mismatch.
    if(m==0&&priorMode==0&&priorFriction!=null&&!java.util.Arrays.equals(p,priorFriction))previousFriction=priorFriction.clone();
    if(fullZeroReadbackRequired&&m==0&&priorMode==0&&priorFrictionWrite!=null)previousFrictionWrite=priorFrictionWrite.clone();
  }
  /**
   * Ignored until begin has stored parameters.
   */
  public void written(long at){if(parameters!=null){writtenAt=at;state="confirming";}}
  /** Records a read request; during a friction recheck it also marks the recheck read. */
  public void readAttempt(long at){queryAt=at;if(frictionRechecking())frictionRecheckAt=at;}
  public boolean frictionRechecking(){return state.equals("friction-recheck");}
  public int[]requestedParameters(){return parameters==null?null:parameters.clone();}
  /** Indicates that a recheck read should be issued after the mismatch settling delay, within the confirmation window. */
  public boolean frictionRecheckDue(long now){return frictionRechecking()&&frictionRecheckAt<0&&now>=firstFrictionMismatchAt+FRICTION_RECHECK_DELAY_MS&&now-writtenAt<CONFIRM_MS;}
  public String tick(long now,int notifMode,long notifMillis,int[]params,long paramsMillis){return tick(now,notifMode,notifMillis,params,paramsMillis,-1);}
  public String tick(long now,int notifMode,long notifMillis,int[]params,long paramsMillis,long progressMillis){return tick(now,notifMode,notifMillis,params,paramsMillis,progressMillis,-1);}
  /** @param arrivalMillis time of the latest position observed at the target. */
  public String tick(long now,int notifMode,long notifMillis,int[]params,long paramsMillis,long progressMillis,long arrivalMillis){
    return tick(now,notifMode,notifMillis,params,paramsMillis,progressMillis,arrivalMillis,-1);
  }
  /** @param controlBlockMillis time of a readback that carried both the mode and the parameters. */
  public String tick(long now,int notifMode,long notifMillis,int[]params,long paramsMillis,long progressMillis,long arrivalMillis,long controlBlockMillis){
    // Mode 1 commands and commands not yet written are never evaluated here.
    if(parameters==null||writtenAt<0||requestedMode==1)return "";
    // Arrival counts only for mode 6, and only from a pose taken after the write and at most 500
    // ms old.
    final boolean arrived=requestedMode==6&&arrivalMillis>=writtenAt&&arrivalMillis<=now&&now-arrivalMillis<=500;arrivalEvidenceAt=arrived?arrivalMillis:-1;
    final boolean changed=paramsMillis>=attemptedAt&&paramsMillis<=now&&params!=null&&!java.util.Arrays.equals(params,parameters);
    // Only a different mode reported strictly after the attempt counts; one stamped exactly at
    // attemptedAt is not a loss.
    final boolean notif=notifMode!=requestedMode&&notifMillis>attemptedAt&&notifMillis<=now;
    // Requires one readback in the requested mode whose time equals both the notification and
    // parameter times, so mode and parameters come from the same report.
    final boolean frictionRecovered=params!=null&&controlBlockMillis>=writtenAt&&controlBlockMillis<=now&&controlBlockMillis==notifMillis&&controlBlockMillis==paramsMillis&&notifMode==requestedMode;
    if(frictionRechecking()){
      if(notif)return cancel("CONTROL_MODE_LOST","mode-lost");
      if(changed){
        // During the recheck, only the remembered stale friction is tolerated.
        if(!java.util.Arrays.equals(params,previousFriction))return cancel("CONTROL_PARAMETERS_MISMATCH","parameters-mismatch");
      }
      // Confirms only on a readback newer than both the recheck read and the first mismatch,
      // inside the window. For example, if the write was at 1000 and the first mismatch at 1300,
      // the recheck read is due from 1500 and the readback must arrive by 2000.
      if(frictionRecovered&&frictionRecheckAt>=0&&controlBlockMillis>=frictionRecheckAt&&controlBlockMillis>firstFrictionMismatchAt&&controlBlockMillis-writtenAt<=CONFIRM_MS){
        // The parameters must now match the request exactly; stale friction alone does not
        // confirm.
        if(changed)return cancel("CONTROL_PARAMETERS_MISMATCH","parameters-mismatch");
        previousFriction=null;confirmedAt=now;confirmation="mode_notification_and_write";state="confirmed";return"";
      }
      // An expired recheck fails as a mismatch, not as unconfirmed.
      if(now-writtenAt>=CONFIRM_MS)return cancel("CONTROL_PARAMETERS_MISMATCH","parameters-mismatch");
      return"";
    }
    if(changed){
      // A readback that still shows the previous friction after a fresh query
      // is rechecked once instead of failing at once.
      if(frictionRecovered&&queryAt>=writtenAt&&controlBlockMillis>=queryAt&&now-writtenAt<CONFIRM_MS&&(java.util.Arrays.equals(params,previousFriction)||java.util.Arrays.equals(params,previousFrictionWrite))){
        // The stale values replace previousFriction so the recheck tolerates them, and the write
        // record is dropped.
        previousFriction=params.clone();previousFrictionWrite=null;firstFrictionMismatchAt=controlBlockMillis;confirmedAt=-1;confirmation="none";state="friction-recheck";return"";
      }
      return cancel("CONTROL_PARAMETERS_MISMATCH","parameters-mismatch");
    }
    final boolean modeConfirmed=notifMode==requestedMode&&notifMillis>=attemptedAt&&notifMillis<=now;
    // The requested mode already current before the write, with no newer
    // notification, also confirms the command.
    final boolean retainedMode=notifMode==requestedMode&&priorMode==requestedMode&&priorModeAt>=0&&notifMillis==priorModeAt&&notifMillis<attemptedAt;
    // Checked after the parameter comparison, so a parameter mismatch is reported first.
    if(notif)return cancel("CONTROL_MODE_LOST","mode-lost");
    // Once confirmedAt is set, later ticks fall through to the normal mode-loss check.
    if(fullZeroReadbackRequired&&confirmedAt<0){
      // Only a complete readback within the confirmation window confirms this command.
      if(frictionRecovered&&controlBlockMillis-writtenAt<=CONFIRM_MS){previousFrictionWrite=null;previousFriction=null;confirmedAt=now;confirmation="mode_notification_and_write";state="confirmed";}
      else if(now-writtenAt>=CONFIRM_MS){state="unconfirmed";return "CONTROL_START_UNCONFIRMED";}
      return"";
    }
    // A matching readback after the write ends tolerance for the old friction.
    if(params!=null&&paramsMillis>=writtenAt&&paramsMillis<=now&&java.util.Arrays.equals(params,parameters))previousFriction=null;
    if(confirmedAt<0){
      // The weaker states below do not set confirmedAt, so they are re-evaluated on each tick. A
      // zero-output mode-0 command therefore never times out.
      if(modeConfirmed||retainedMode){confirmedAt=now;confirmation=modeConfirmed?"mode_notification_and_write":"retained_mode_and_current_write";state="confirmed";}
      // Without mode confirmation, weaker evidence is reported instead of a
      // failure; with none, the command fails after the confirmation window.
      else if(requestedMode==0&&java.util.Arrays.equals(parameters,new int[]{0,0,0,0})){state="autonomous-unconfirmed";confirmation="zero_output_write_only";}
      else if(arrived){state="arrived-unconfirmed";confirmation="position_at_target_only";}
      else if(requestedMode==6&&progressMillis>=writtenAt&&progressMillis<=now&&now-progressMillis<CONFIRM_MS){state="motion-unconfirmed";confirmation="position_progress_only";}
      else if(now-writtenAt>=CONFIRM_MS){state="unconfirmed";return "CONTROL_START_UNCONFIRMED";}
    }else if(notifMode!=requestedMode&&notifMillis>attemptedAt&&notifMillis<=now){state="mode-lost";return "CONTROL_MODE_LOST";}
    return"";
  }
  /**
   * Sets the final state and returns the error code; the parameters stay set.
   */
  private String cancel(String e,String s){state=s;return e;}
}
