package co.priveza.brewmaster.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma-separated records. A field in double quotes may hold commas and line breaks, and a
 * doubled quote inside it stands for one quote.
 */
public class CSVReader {
    private final BufferedReader mReader;

    public CSVReader(Reader reader) {
        mReader = new BufferedReader(reader);
    }

    /**
     * Returns the fields of the next record, or null at the end of the input.
     */
    public String[] readNext() throws IOException {
        String line = mReader.readLine();
        if (line == null) {
            return null;
        }

        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        while (true) {
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (inQuotes) {
                    if (c != '"') {
                        field.append(c);
                    } else if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else if (c == '"') {
                    inQuotes = true;
                } else if (c == ',') {
                    fields.add(field.toString());
                    field.setLength(0);
                } else {
                    field.append(c);
                }
            }
            if (!inQuotes) {
                break;
            }
            // A quoted field goes on over the line break.
            line = mReader.readLine();
            if (line == null) {
                break;
            }
            field.append('\n');
        }
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }
}
