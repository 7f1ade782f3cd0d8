/*
 * Base for the tool's subcommands: each one supplies help and execute over its argument array, and
 * toPrettyJson re-indents a JSON string using a per-instance Jackson ObjectMapper.
 */
package com.prilavia.tools;

import com.fasterxml.jackson.databind.ObjectMapper;

abstract class AbstractCommand
{
    protected AbstractCommand()
    {
    }

    abstract void help(String[] args);
    abstract void execute(String[] args) throws Exception;

    // 
    // Utility for pretty printing the output.    
    private final ObjectMapper prettyJsonFormatter = new ObjectMapper();

    final String toPrettyJson(String json) throws Exception
    {
        return prettyJsonFormatter.readTree(json).toPrettyString();
    }
}
