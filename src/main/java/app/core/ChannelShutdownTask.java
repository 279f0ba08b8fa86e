/*
 * Runs one step of channel shutdown chosen by mode: 0 shuts the stream registry down gracefully,
 * but only once no pending calls remain; 1 forces shutdown by cancelling pending calls and live
 * streams, then shutting the transport down; any other value puts the tracker into idle mode.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;

/** Runs one shutdown step of a {@link ChannelImpl}; {@code mode} selects the step. */
public final class ChannelShutdownTask implements Runnable {
  public final int mode;
  public final ChannelImpl owner;

  public ChannelShutdownTask(ChannelImpl owner, int mode) {
      this.mode = mode;
          this.owner = owner;
  }

  @Override
  public final void run() {
      switch (this.mode) {
        case 0:
          {
            // While pendingCalls is non-null, the graceful step does nothing and just returns.
            if (owner.tracker.pendingCalls == null) {
                // Both shutdown steps clear stateRef only while it still holds the pending marker,
                // so any other value is left as it is.
                if (owner.stateRef.get() == ConnectivityStateTracker.PENDING_MARKER) {
                    owner.stateRef.set(null);
                }
                owner.tracker.streamRegistry.onShutdown(ConnectivityStateTracker.SHUTDOWN_STATUS);
            }
            return;
          }
        case 1:
          {
            if (owner.stateRef.get() == ConnectivityStateTracker.PENDING_MARKER) {
              owner.stateRef.set(null);
            }
            Collection<PendingCall> pendingCalls = owner.tracker.pendingCalls;
            if (pendingCalls != null) {
              for (PendingCall call : pendingCalls) {
                call.cancel("Channel is forcefully shutdown", null);
              }
            }
            StreamRegistry streamRegistry = owner.tracker.streamRegistry;
            CallStatus shutdownStatus = ConnectivityStateTracker.SHUTDOWN_NOW_STATUS;
            streamRegistry.onShutdown(shutdownStatus);
            ArrayList<TrackedStream> streams;
            // Streams are copied under the registry lock, so the cancel loop below works on a
            // snapshot and holds no lock.
            synchronized (streamRegistry.lock) {
              streams = new ArrayList<>(streamRegistry.streams);
            }
            for (TrackedStream stream : streams) {
              stream.cancel(shutdownStatus);
            }
            ((ConnectivityStateTracker) streamRegistry.owner).transport.shutdownNow(shutdownStatus);
            return;
          }
        default:
          owner.tracker.enterIdleMode();
          return;
      }
    }
}
