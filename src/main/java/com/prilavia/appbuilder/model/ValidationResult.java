package com.prilavia.appbuilder.model;

import java.util.List;

import lombok.Value;

/** The problems found validating config.xml; ok when none is an ERROR or FATAL one. */
@Value
public class ValidationResult {
    List<ValidationError> errors;

    public boolean isOk() {
        return errors.stream().noneMatch(e -> e.getSeverity() != ValidationError.Severity.WARNING);
    }

    @Value
    public static class ValidationError {
        public enum Severity { WARNING, ERROR, FATAL }

        Severity severity;
        int line;
        int column;
        String message;
    }
}
