package unnamed;

//******************************************************************************
final class ReconnectTask
  implements ConnectionListener, Runnable
//******************************************************************************
{
  /** Parent object for the thread */
  private final ProbeScheduler owner;

  /** Indicator used to stop the thread */
  boolean cancelled;

  /** Monitor used for the waits between the checks */
  final Object lock;

  /** Set once the thread has completed its work */
  boolean finished;

  //----------------------------------------------------------------------------
  public ReconnectTask(ProbeScheduler owner)
  // Constructor
  //----------------------------------------------------------------------------
  {
    super();

    this.owner = owner;
    this.finished=false;
    this.cancelled=false;

    lock=new Object();
    this.cancelled=false;
    // Registered for the object's whole lifetime. Every enable() callback restarts the owner,
    // whatever state the checks in run() are in.
    ConnectionManager.getInstance().addListener(this);
  }

  //----------------------------------------------------------------------------
  private boolean isActive() {
  // Checks that the thread has not been cancelled.
  //-----------------------------------------------------------------------------
    return (!cancelled);
  }

  //----------------------------------------------------------------------------
  public final void run()
  // Main operations performed in thread.
  // Fetches the probe information, then verifies it periodically while the
  // owner keeps running.
  //-----------------------------------------------------------------------------
  {
    ProbeInfo se;
    long endTime;
    boolean loop;
    long delay;
    // Counts failed fetches so far: 0 before the first attempt, then 1 and 2. A failure while at 2
    // ends the fetch loop.
    int isDelayed=0;

    try {

      /* Step 1: fetch the probe information. After a first failure wait
       * 1 minute, after a second one 10 minutes. If the third attempt fails
       * too, the probe's fallback information is cached instead.
       */
      loop=true;
      se=null;
      while (loop) {
        delay=0;
        if (isDelayed==1) {
          delay=RETRY_DELAY_1;
        }
        else if (isDelayed==2) {
          delay=RETRY_DELAY_2;
        }

        // The first attempt runs without sleeping. An interrupted sleep only makes the next
        // attempt come earlier.
        if (isDelayed==1||isDelayed==2) {
          try {
            Thread.sleep(delay);
          }
          catch (InterruptedException e) {}
        }

        try {
          se=ProbeScheduler.getProbe(owner).requestProbe();
          loop=false;
        }
        catch (Exception ex) {
          // On the third failure se stays null, so the fallback entry is cached and Step 2 is
          // skipped. A null fallback marks the owner dirty.
          if (isDelayed==2) {
            ProbeScheduler.setCachedEntry(ProbeScheduler.getProbe(owner).getCachedInfo());

            if (ProbeScheduler.getCachedEntry()==null) {
              ProbeScheduler.markDirty(owner, true);
            }

            loop=false;
          }
          else {
            isDelayed++;
            loop=true;
          }
        }
      }

      if (se!=null) {
        // Waiters are woken only after the fresh entry is cached, so they see it.
        ProbeScheduler.setCachedEntry(se);
        ProbeScheduler.wakeWaiters(owner);

        /* Step 2: up to getBearerType() times wait the current interval and
         * verify the probe information. A failed verification is retried at
         * once, after 1 minute and after 10 minutes.
         */
        if (se.getBearerType()>0) {
          if (isActive()) {
            //timeout in milliseconds
            endTime=se.getLatency();
            final short bearer=se.getBearerType();
            final float levelCoeff=se.getSignalLevel();
            final float qualityCoeff=se.getSignalQuality();
            // bearerId runs from 1 to getBearerType(). i is advanced at the top of the body, so
            // every continue checks moves on to the next check.
            checks:
            for (int i=0;i<bearer;) {
              final int bearerId=++i;
              int retryStage;

              ProbeScheduler.getProbe(owner).setRetryCount(bearerId);

              synchronized (lock) {
                try {
                  // An endTime of 0 makes wait() block until notified. A negative value throws,
                  // which ends the checks.
                  lock.wait(endTime);
                }
                catch (InterruptedException ex) {
                  break;
                }
                catch (Exception ex) {
                  break;
                }
              }
              // Cancellation and the owner's running state are checked after every wait, before
              // any verification.
              if (cancelled||!ProbeScheduler.isRunningOf(owner)) {
                break;
              }
              try {
                ProbeScheduler.getProbe(owner).setValidityPeriod(endTime);
                boolean healthy=verifyMessage();
                if (healthy) {
                  ProbeScheduler.getProbe(owner).tryUpdateLastSeen(endTime);
                  // The compound assignment truncates back to long. For example, 30000 ms with a
                  // coefficient of 0.75 becomes 22500 ms.
                  endTime*=levelCoeff;
                  continue;
                }
                ProbeScheduler.getProbe(owner).close();
                ProbeScheduler.getProbe(owner).updateEarliestTime(endTime);
                // The first retry below runs right after this one-minute wait. Stages 1 and 2 then
                // wait a further 1 and 10 minutes.
                synchronized (lock) {
                  try {
                    lock.wait(RETRY_DELAY_1);
                  }
                  catch (Exception ex1) {
                  }
                  retryStage=0;
                }
              }
              catch (ProbeException pe1) {
                // The reasons that verifyMessage() passes on end all checks.
                break;
              }
              catch (Exception ex) {
                break;
              }

              // This loop is left only by break checks (cancel, third failed retry, error,
              // interval too short) or by continue checks (retry passed).
              while (true) {
                try {
                  final long extraDelay;
                  if (retryStage==1)
                    extraDelay=RETRY_DELAY_1;
                  else if (retryStage==2)
                    extraDelay=RETRY_DELAY_2;
                  else
                    extraDelay=0;

                  synchronized (lock) {
                    try {
                      if (extraDelay!=0) {
                        lock.wait(extraDelay);
                      }
                    }
                    catch (Exception ex1) {
                    }
                  }

                  if (!isActive()) {
                    break checks;
                  }
                  if (!verifyMessage()) {
                    ProbeScheduler.getProbe(owner).close();
                    if (retryStage==2) {
                      /* Give up trying */
                      break checks;
                    }
                    retryStage++;
                    continue;
                  }
                  // A passing retry scales the interval. For example, 20000 ms times 0.6 gives
                  // 12000 ms, which is under 14000 and stops the checks.
                  endTime*=qualityCoeff;
                  ProbeScheduler.getProbe(owner).setValidityPeriod(endTime);
                  if (endTime<14000L) {
                    break checks;
                  }
                  continue checks;
                }
                catch (ProbeException pe1) {
                  break checks;
                }
                catch (Exception ex1) {
                  break checks;
                }
              }
            }
          }
        }
      }
    }
    catch (final Exception ex2) {
    }
    finally {
      // Reached on every way out of the checks, and also after an exception thrown earlier.
      finished=true;
      ProbeScheduler.release(owner);
    }
  }

  //******************************************************************************
  public final synchronized void touch()
  // ConnectionListener callback, nothing to do.
  //******************************************************************************
  {
  }

  //******************************************************************************
  public final synchronized void enable() {
  // ConnectionListener callback, restarts the owner.
  //******************************************************************************
    owner.restart();
  }

  //******************************************************************************
  public final synchronized void disable()
  // ConnectionListener callback, nothing to do.
  //******************************************************************************
  {
  }

  //----------------------------------------------------------------------------
  private boolean verifyMessage()
    throws ProbeException
  // Refreshes the probe information and checks that it is usable.
  // Failures with one of the listed reasons are passed on, any other failure
  // only makes the check fail.
  // Return status of server verification
  //----------------------------------------------------------------------------
  {
    boolean healthy=false;
    try {
      ProbeInfo f=ProbeScheduler.getProbe(owner).retryProbe();
      if (f==null) {
        throw new ProbeException(12);
      }
      // The refreshed entry is cached and waiters are woken even when the level check below then
      // fails.
      ProbeScheduler.setCachedEntry(f);
      ProbeScheduler.wakeWaiters(owner);

      // A bearer type of 0, or one under the required level, throws reason 15, which the filter
      // below passes on.
      if (f.getBearerType()==0
          ||f.getBearerType()<ProbeScheduler.getProbe(owner).getRetryCount()) {
        throw new ProbeException(15);
      }
      healthy=true;
    }
    catch (ProbeException pe1) {
      ProbeException pe2=pe1;
      // Only these reasons reach run(). Any other, such as 12 for a null refresh, just makes the
      // check return false.
      if (pe1.getReason() == 11 ||
          pe2.getReason() == 6 ||
          pe2.getReason() == 4 ||
          pe2.getReason() == 7 ||
          pe2.getReason() == 8 ||
          pe2.getReason() == 13 ||
          pe2.getReason() == 15 ||
          pe2.getReason() == 14) {
        throw pe1;
      }
    }
    return healthy;
  }

  /** Retry delay in milliseconds: 1 minute */
  private static final long RETRY_DELAY_1=60*1000L;
  /** Retry delay in milliseconds: 10 minutes */
  private static final long RETRY_DELAY_2=10*60*1000L;
}
