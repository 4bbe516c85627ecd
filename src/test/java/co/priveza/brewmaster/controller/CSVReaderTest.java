/*
 * Checks that CSVReader.readNext returns one record per call and null at the end of input,
 * including empty fields, quoted commas, doubled quotes and line breaks inside quotes.
 */
package co.priveza.brewmaster.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

public class CSVReaderTest {

    @Test
    public void readsRecordsUntilNull() throws Exception {
        // A leading and a trailing comma each give an empty field, and the last line has no
        // newline.
        CSVReader reader = new CSVReader(new StringReader("1.5,2\n,x,\n3"));
        assertArrayEquals(new String[]{"1.5", "2"}, reader.readNext());
        assertArrayEquals(new String[]{"", "x", ""}, reader.readNext());
        assertArrayEquals(new String[]{"3"}, reader.readNext());
        assertNull(reader.readNext());
    }

    @Test
    public void quotedFieldsKeepCommasQuotesAndLineBreaks() throws Exception {
        // A doubled quote inside quotes reads as one quote, and the trailing newline produces no
        // extra record.
        CSVReader reader = new CSVReader(new StringReader(
                "\"a,b\",\"say \"\"hi\"\"\"\n\"two\nlines\",end\n"));
        assertArrayEquals(new String[]{"a,b", "say \"hi\""}, reader.readNext());
        assertArrayEquals(new String[]{"two\nlines", "end"}, reader.readNext());
        assertNull(reader.readNext());
    }
}
