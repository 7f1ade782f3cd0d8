// Stand-in for the platform's log compaction (com.prilavia.rog.log.RogLogCompactor): rewrites a state log keeping
// each object's last image (its last Put or Update, none once removed); other entries stay. Synchronous.
package com.prilavia.rog.log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RogLogCompactor {
    private final RogLog log;

    RogLogCompactor(RogLog log) {
        this.log = log;
    }

    public void compact() throws IOException {
        final List<RogLogReader.Entry> entries = new ArrayList<>();
        final Map<String, Integer> last = new HashMap<>();
        try (RogLogReader reader = log.createReader()) {
            for (RogLogReader.Entry entry; (entry = reader.next()) != null; ) {
                if (entry.getEntryType().ordinal() <= RogLogReader.Entry.Type.Remove.ordinal()) {
                    last.put(RogLogUtil.objectId(entry), entries.size());
                }
                entries.add(entry);
            }
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            final RogLogReader.Entry entry = entries.get(i);
            final boolean state = entry.getEntryType().ordinal() <= RogLogReader.Entry.Type.Remove.ordinal();
            if (!state || last.get(RogLogUtil.objectId(entry)) == i && entry.getEntryType() != RogLogReader.Entry.Type.Remove) {
                sb.append(new String(entry.getPacket().getBytes(), StandardCharsets.UTF_8)).append('\n');
            }
        }
        Files.write(log.getLogFile().toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void waitForCompactionToComplete() {
    }
}
