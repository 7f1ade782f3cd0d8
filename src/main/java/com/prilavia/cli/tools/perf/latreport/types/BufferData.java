/*
 * Mutable holder pairing a ByteBuffer with a long start index; Lombok generates accessors and both
 * static of factories.
 */
package com.prilavia.cli.tools.perf.latreport.types;

import java.nio.ByteBuffer;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor(staticName = "of")
@AllArgsConstructor(staticName = "of")
public class BufferData
{
    private ByteBuffer _buffer;
    private long _startIdx;
}
