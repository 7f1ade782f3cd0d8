// Stand-in for the platform's query exception (com.prilavia.query.QueryException): a statement the engine can't run.
package com.prilavia.query;

public class QueryException extends Exception {
    public QueryException(String message) {
        super(message);
    }
}
