// Stand-in for the platform's change data capture (com.prilavia.rog.log.RogLogCdcProcessor): replays a log's state
// entries (Put, Update, Remove) to a handler, a checkpoint per transaction, and records the cursor in the metadata;
// a later run goes on from the cursor recorded for the live log.
package com.prilavia.rog.log;

import com.prilavia.rog.IRogChangeDataCaptureHandler;
import com.prilavia.rog.IRogChangeDataCaptureHandler.ChangeType;
import com.prilavia.rog.IRogNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class RogLogCdcProcessor {
    private final RogLog log;
    private final IRogChangeDataCaptureHandler handler;

    RogLogCdcProcessor(RogLog log, IRogChangeDataCaptureHandler handler) {
        this.log = log;
        this.handler = handler;
    }

    public void run() throws IOException {
        final RogLogMetadata metadata = log.getMetadata();
        handler.onLogStart(metadata.getLiveLogNumber());
        try (RogLogReader reader = log.createReader()) {
            if (metadata.getCdcLogNumber() == metadata.getLiveLogNumber()) {
                reader.skip((int) metadata.getCdcCursor(), null);
            }
            for (RogLogReader.Transaction t; (t = reader.nextTransaction()) != null; ) {
                handler.onCheckpointStart(t.getId());
                for (RogLogReader.Entry entry : t.getEntries()) {
                    if (entry.getEntryType().ordinal() <= RogLogReader.Entry.Type.Remove.ordinal()) {
                        final List<IRogNode> nodes = new ArrayList<>();
                        if (entry.getObject() instanceof IRogNode) {
                            nodes.add((IRogNode) entry.getObject());
                        }
                        handler.handleChange(new com.eaio.uuid.UUID(RogLogUtil.objectId(entry)), ChangeType.valueOf(entry.getEntryType().name()), nodes);
                    }
                    metadata.setCdcCursor(entry.getPosition() + 1);
                }
                if (handler.onCheckpointComplete(t.getId())) {
                    metadata.setCdcCheckpointVersion(t.getId());
                }
            }
        }
        metadata.setCdcLogNumber(metadata.getLiveLogNumber());
        metadata.close();
        handler.onLogComplete(metadata.getLiveLogNumber(), IRogChangeDataCaptureHandler.LogCompletionReason.EndOfLog, null);
    }

    public void close() {
    }
}
