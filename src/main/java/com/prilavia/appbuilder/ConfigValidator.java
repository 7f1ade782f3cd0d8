/*
 * Validates config.xml against the xddl.xsd schema on the classpath and collects every report the
 * validator gives, as severity, line, column and message, into a ValidationResult. Errors in the
 * file do not throw; failures to load the schema or read the file do.
 */
package com.prilavia.appbuilder;

import com.prilavia.appbuilder.model.ValidationResult;
import com.prilavia.appbuilder.model.ValidationResult.ValidationError;
import com.prilavia.appbuilder.model.ValidationResult.ValidationError.Severity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/** Validates an app's config.xml against the X-DDL schema (xddl.xsd in the resources). */
public final class ConfigValidator {
    private ConfigValidator() {}

    public static ValidationResult validate(final Path root) throws Exception {
        final List<ValidationError> errors = new ArrayList<>();
        // The schema is loaded afresh on every call.
        final Validator v = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
            .newSchema(ConfigValidator.class.getResource("/xddl.xsd")).newValidator();
        v.setErrorHandler(new ErrorHandler() {
            @Override public void warning(final SAXParseException e) {
                add(Severity.WARNING, e);
            }

            @Override public void error(final SAXParseException e) {
                add(Severity.ERROR, e);
            }

            @Override public void fatalError(final SAXParseException e) {
                add(Severity.FATAL, e);
            }

            // Warnings and errors go to this list, and the validator keeps going after them.
            private void add(final Severity s, final SAXParseException e) {
                errors.add(new ValidationError(s, e.getLineNumber(), e.getColumnNumber(), e.getMessage()));
            }
        });
        // A fatal error is already in the list when its exception arrives here, so it is dropped;
        // the errors found before it are kept.
        try {
            v.validate(new StreamSource(AppLayout.configXml(root).toFile()));
        } catch (SAXParseException e) {
            // Reported to the handler already: a fatal error ends the run.
        }
        return new ValidationResult(errors);
    }
}
