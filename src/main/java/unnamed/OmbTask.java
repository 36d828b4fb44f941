/*
 * Carries a task number and an argument for the push manager and, when run, performs the matching
 * manager operation. The argument's type depends on the number: an Integer for 2, 13 and 15, an
 * app id String for 4, a PushRegistration for 5, 7, 8, 10 and 12, and a two-element array of
 * registration and Integer state for 9. The other tasks ignore the argument. Numbers outside 1 to
 * 17 do nothing. Any exception, including a cast failure from a mismatched argument, ends the task
 * silently.
 */
package unnamed;

/**
 * Runs one of the push manager's numbered tasks.
 */
final class OmbTask implements Runnable
{
    private final int taskType;
    private final Object argument;
    private final OmbPushManager owner;

    private OmbTask( OmbPushManager owner, int taskType, Object argument, byte unused )
    {
        this.owner = owner;
        this.taskType = taskType;
        this.argument = argument;
    }

    OmbTask( OmbPushManager owner, int taskType, Object argument )
    {
        this( owner, taskType, argument, ( byte ) 0 );
    }

    public final void run()
    {
        try
        {
            if( taskType == 1 )
            {
                this.owner.notifyReadyEntries();
                return;
            }

            if( taskType == 2 )
            {
                // The argument must be an Integer, or the cast fails and the task ends.
                OmbPushManager.markResumePending( this.owner, ( ( Integer ) this.argument ) );
                return;
            }

            if( taskType == 3 )
            {
                // Task 3 resumes pending entries only while shouldSuppress is true.
                if( this.owner.shouldSuppress() )
                {
                    OmbPushManager.resumePendingEntries( this.owner );
                }

                return;
            }
            if( taskType == 4 )
            {
                final String appId = ( String ) this.argument;
                final PushRegistration nentry;

                // Task 4 acts only when the entry exists, is flagged by isNotifyNidInvalidated and
                // shouldSuppress is true.
                if( ( nentry = this.owner.findEntry( appId ) ) != null )
                {
                    if( nentry.isNotifyNidInvalidated() && this.owner.shouldSuppress() )
                    {
                        // The app's session is told only when the entry does not differ from the
                        // current account id; the flag is then cleared and saved either way.
                        if( !nentry.differsFromNid( ConnectionController.getInstance().getAccountId() ) )
                        {
                            final ProtocolHandler session;

                            ( session = OmbPushManager.getQueueManager(
                                this.owner ).findSession( nentry.getAppId() ) ).sendNidInvalidated();
                        }

                        nentry.setNotifyNid( false, null );
                        this.owner.saveRegistrations();
                    }
                }

            }
            else
            {
                if( taskType == 5 )
                {
                    PushRegistration entry = ( PushRegistration ) this.argument;

                    // Task 5 removes the entry only while it is still pending; task 12 below
                    // removes it unconditionally.
                    if( OmbPushManager.getPendingEntries( this.owner ).contains( entry ) )
                    {
                        OmbPushManager.removeRegistration( this.owner, entry );
                    }

                    return;
                }

                if( taskType == 6 )
                {
                    OmbPushManager.startAuthenticator( this.owner );
                    return;
                }

                if( taskType == 7 )
                {
                    PushRegistration entry = ( PushRegistration ) this.argument;
                    OmbPushManager.requestEntry( this.owner, entry );
                    return;
                }

                if( taskType == 8 )
                {
                    PushRegistration entry = ( PushRegistration ) this.argument;

                    // Task 8 calls onChange(2, 0) on the app's session only when there is no
                    // active network.
                    if( !OmbPushManager.hasActiveNetwork() )
                    {
                        final ProtocolHandler session;

                        ( session = OmbPushManager.getQueueManager(
                            this.owner ).findSession( entry.getAppId() ) ).onChange( 2, 0 );
                    }

                }
                else
                {
                    if( taskType == 9 )
                    {
                        final PushRegistration entry;
                        // Expects args[0] to be a PushRegistration and args[1] an Integer state.
                        Object[] args = ( Object[] ) this.argument;
                        entry = ( PushRegistration ) args[ 0 ];
                        final int state = ( ( Integer ) args[ 1 ] ).intValue();

                        OmbPushManager.deactivateEntry( this.owner, entry, state );
                        return;
                    }

                    if( taskType == 10 )
                    {
                        PushRegistration entry = ( PushRegistration ) this.argument;
                        OmbPushManager.activateEntry( this.owner, entry );
                        return;
                    }

                    if( taskType == 11 )
                    {
                        MiscUtils.memoryStats( true );
                        return;
                    }

                    if( taskType == 12 )
                    {
                        PushRegistration entry = ( PushRegistration ) this.argument;
                        OmbPushManager.removeRegistration( this.owner, entry );

                        return;
                    }
                    if( taskType == 13 )
                    {
                        // Task 13 first calls the wakeup queue's onConfigChanged with null, then
                        // resets with false; task 15 resets with true and skips the queue.
                        OmbPushManager.getWakeupQueue( this.owner ).onConfigChanged( null );

                        OmbPushManager.reset(
                            this.owner, ( ( Integer ) this.argument ).intValue(), false );

                    }
                    else
                    {
                        if( taskType == 15 )
                        {
                            OmbPushManager.reset(
                                this.owner, ( ( Integer ) this.argument ).intValue(), true );

                            return;
                        }

                        if( taskType == 14 )
                        {
                            OmbPushManager.removeStaleEntries( this.owner );
                            return;
                        }

                        if( taskType == 16 )
                        {
                            this.owner.restoreState();

                        }
                        else
                        {
                            if( taskType == 17 )
                            {
                                OmbPushManager.flushPendingLaunches( this.owner );
                            }

                        }

                    }

                }
            }
        }
        catch( Exception exception )
        {
            // Failures are not reported or retried; the task simply ends.
            return;
        }
    }

    public final String toString()
    {
        // For example, task 7 prints as OmbTask[task=7].
        return new StringBuffer().append( "OmbTask[task=" ).append( this.taskType ).append( "]" ).toString();
    }
}
