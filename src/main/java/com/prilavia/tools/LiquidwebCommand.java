package com.prilavia.tools;

/**
 * Liquidweb command; help and execute do nothing.
 */
final class LiquidwebCommand extends AbstractCommand {

    @Override
    final void help(String[] params) {
    }

    /**
     * params is never read, so null or any length is accepted.
     */
    @Override
    final void execute(String[] params) {
        
    }
}
