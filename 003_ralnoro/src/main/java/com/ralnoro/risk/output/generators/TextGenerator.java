/*
 * Fills a UTF-8 text template from report data and writes the result as UTF-8. Each template line
 * is copied character by character, and each brace pair on that line is replaced by a value. A
 * token starting with '%' is looked up directly. A comma-separated token becomes a Tuple, whose
 * empty parts can be filled from an earlier default token whose second or third part was empty.
 * Unknown tuples, and formula values starting with '=', become localized messages on their own
 * line. With a null stream the template is still read and every lookup still runs, but nothing is
 * written.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.output.data.FormulaTupleValue;
import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.risk.output.data.Tuple;
import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.stress.nls.I18NResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Processes a text file.
 */
public class TextGenerator extends OutputGenerator {
    /**
     * Applied only to values whose type is Double. It stays null until setDoubleformatter is
     * called, and in that case getStringValue receives null.
     */
    private Format _doubleFormatter = null;
    
    @Override
    public void generate(IOutputGeneratorData data, OutputStream out) throws IOException {
        // A null out gives a null writer, which both write helpers treat as discard, so the
        // template is still walked in full.
        OutputStreamWriter osw = (out != null ? new OutputStreamWriter(out, "UTF8") : null);
        BufferedReader in = new BufferedReader(new InputStreamReader(getTemplateStream(), "UTF8"));
        String line = null;
        List<String> mainTuples = null;
        while ((line = in.readLine()) != null) {
            boolean writeCR = true;
            for (int pos = 0; pos < line.length(); pos ++) {
                if (line.charAt(pos) != '{') {
                    write(osw, line.charAt(pos));
                } else {
                    // Only the current line is searched. A '{' with no later '}' drops the rest of
                    // that line, but its line break is still written.
                    int closePos = line.indexOf('}', pos);
                    if (closePos == -1) {
                        pos = line.length();
                    } else {
                        if (pos + 1 == closePos) {
                            // Empty braces "{}" produce no output.
                            pos = closePos;
                        } else {
                            String token = line.substring(pos + 1, closePos).trim();
                            pos = closePos;
                            if (token.length() > 0) {
                                // A '%' token is a plain key. A missing key writes nothing at all,
                                // rather than an error message.
                                if (token.charAt(0) == '%') {
                                    token = token.trim();
                                    String value = Objects.toString(data.get(token), null);
                                    if (value != null) {
                                        write(osw, value);
                                    }
                                } else {
                                    List<String> subTokens = new ArrayList<String>();
                                    int idx;
                                    int nextIdx;
                                    // Splits on every comma and keeps the empty pieces: "A,,C"
                                    // gives ["A", "", "C"], and "A," gives ["A", ""]. A token
                                    // without commas stays a single part.
                                    for (idx = 0; (nextIdx = token.indexOf(',', idx)) > -1; idx = nextIdx + 1) {
                                        subTokens.add(token.substring(idx, nextIdx));
                                    }
                                    subTokens.add(token.substring(idx));
                                    // An empty second or third part marks a default token. It
                                    // replaces any earlier defaults, and the rest of the line and
                                    // its line break are dropped. Text before it on the line has
                                    // already been written.
                                    if (subTokens.size() > 1 && subTokens.get(1).length() == 0
                                            || subTokens.size() > 2 && subTokens.get(2).length() == 0) {
                                        mainTuples = subTokens;
                                        pos = line.length();
                                        writeCR = false;
                                    } else {
                                        // Empty parts take the default at the same position, and
                                        // missing trailing parts are appended. With defaults ["A",
                                        // "", "C"], "{,X}" becomes A,X,C. Parts beyond the length
                                        // of the default list are kept as written.
                                        if (mainTuples != null) {
                                            for (int i = 0; i < mainTuples.size(); i ++) {
                                                if (i < subTokens.size()) {
                                                    if (subTokens.get(i).length() == 0) {
                                                        subTokens.set(i, mainTuples.get(i));
                                                    }
                                                } else {
                                                    subTokens.add(mainTuples.get(i));
                                                }
                                            }
                                        }
                                        Tuple tuple = new Tuple(subTokens.toArray(new String[subTokens.size()]));
                                        TupleValue<?> tupleValue = data.get(tuple);
                                        if (tupleValue != null) {
                                            // a formula value starting with '=' is reported as invalid
                                            if (tupleValue.getValueType()
                                                    .equals(FormulaTupleValue.class.getSimpleName())
                                                    && ((String) tupleValue.getValue()).startsWith("=")) {
                                                // The message is resolved for the session locale,
                                                // carries the tuple's string form, and is surrounded
                                                // by line breaks.
                                                write(osw, "\n"
                                                        + I18NResolver
                                                                .getText("services.report.invalid.formula.plus.delimited.fmt.txt",
                                                                        RiskSessionHolder.getSession()
                                                                                .getLocale(), tuple.toString())
                                                        + "\n");
                                            } else {
                                                Format formatter = null;
                                                // Only Double values get the configured formatter.
                                                // Every other type gets null.
                                                if (tupleValue.getValueType().equals(Double.class.getSimpleName())) {
                                                    formatter = _doubleFormatter;
                                                }
                                                write(osw, tupleValue.getStringValue(formatter));    // write the value to the stream
                                            }
                                        } else {
                                            // Oops...the tuple is invalid
                                            write(osw, "\n"
                                                    + I18NResolver.getText("services.report.invalid.reference.fmt.txt",
                                                            RiskSessionHolder.getSession().getLocale(),
                                                            tuple.toString()) + "\n");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // readLine strips line terminators, so every line ends with "\n" in the output,
            // whatever the template used. Lines cut short by a default token are the exception.
            if (writeCR) {
                write(osw, '\n');
            }
        }
        // The writer and the stream are flushed but not closed here.
        if (out != null) {
            osw.flush();
            out.flush();
        }
        closeTemplate();
    }
    
    /**
     * Set the formatter used for double values.
     * @param formatter the formatter
     */
    protected void setDoubleformatter(Format formatter) {
        _doubleFormatter = formatter;
    }
    
    /**
     * Both write overloads do nothing when the writer is null, which happens when generate was
     * given a null stream.
     */
    private void write(OutputStreamWriter osw, char c) throws IOException {
        if (osw != null) {
            osw.write(c);
        }
    }
    
    private void write(OutputStreamWriter osw, String s) throws IOException {
        if (osw != null) {
            osw.write(s);
        }
    }
}
