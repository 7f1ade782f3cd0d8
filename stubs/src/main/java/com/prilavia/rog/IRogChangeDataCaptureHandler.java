// Stand-in for the platform's change data capture callbacks (com.prilavia.rog.IRogChangeDataCaptureHandler), called
// by RogLogCdcProcessor.
package com.prilavia.rog;

import com.eaio.uuid.UUID;

import java.util.List;

public interface IRogChangeDataCaptureHandler {
    enum LogCompletionReason {
        EndOfLog
    }

    enum ChangeType {
        Put, Update, Remove
    }

    void onLogStart(int logNumber);

    void onLogComplete(int logNumber, LogCompletionReason reason, Throwable errorCause);

    void onCheckpointStart(long checkpointVersion);

    boolean onCheckpointComplete(long checkpointVersion);

    boolean handleChange(UUID objectId, ChangeType changeType, List<IRogNode> entries);
}
