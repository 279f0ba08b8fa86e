package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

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
        // Graceful step: it acts only when no pending calls remain, and otherwise leaves streams
        // running.
        case 0:
          {
            ChannelImpl channelImpl = owner;
            if (channelImpl.tracker.pendingCalls == null) {
                AtomicReference atomicReference = channelImpl.stateRef;
                // Clears only the pending marker; any other stored state is kept.
                if (atomicReference.get() == ConnectivityStateTracker.PENDING_MARKER) {
                    atomicReference.set(null);
                }
                channelImpl.tracker.streamRegistry.onShutdown(ConnectivityStateTracker.SHUTDOWN_STATUS);
            }
            return;
          }
        // Forced step: it cancels pending calls and every tracked stream, then shuts the transport
        // down.
        case 1:
          {
            if (owner.stateRef.get() == ConnectivityStateTracker.PENDING_MARKER) {
              owner.stateRef.set(null);
            }
            Collection collection = owner.tracker.pendingCalls;
            if (collection != null) {
              for (PendingCall call : (Collection<PendingCall>) collection) {
                call.cancel("Channel is forcefully shutdown", null);
              }
            }
            StreamRegistry streamRegistry = owner.tracker.streamRegistry;
            CallStatus shutdownStatus = ConnectivityStateTracker.SHUTDOWN_NOW_STATUS;
            streamRegistry.onShutdown(shutdownStatus);
            ArrayList arrayList;
            // The streams are copied under the lock and cancelled outside it, so cancellation can
            // modify the set without ConcurrentModificationException.
            synchronized (streamRegistry.lock) {
              arrayList = new ArrayList<>((HashSet) streamRegistry.streams);
            }
            for (TrackedStream stream : (ArrayList<TrackedStream>) arrayList) {
              stream.cancel(shutdownStatus);
            }
            ((ConnectivityStateTracker) streamRegistry.owner).transport.shutdownNow(shutdownStatus);
            return;
          }
        // Any mode other than 0 or 1 enters idle mode.
        default:
          owner.tracker.enterIdleMode();
          return;
      }
    }
}
