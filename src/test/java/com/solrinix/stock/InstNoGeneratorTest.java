/*
 * Checks that InstNoGenerator hands out negative numbers counting down from -1 to its limit and
 * then wrapping. It also checks that a number stored in the file with its time is taken up by a
 * new generator, or dropped on another day when the third argument is true.
 */
package com.solrinix.stock;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InstNoGeneratorTest {
    private static final long DAY = 24L * 3600 * 1000;
    private File file;

    @Before
    public void createFile() throws Exception {
        file = File.createTempFile("instNo", ".ser");
        // Only the unique name is kept, so each test starts with no stored number.
        file.delete();
    }

    @After
    public void deleteFile() {
        file.delete();
    }

    /**
     * Writes the layout the generator reads back: the time as a long, then the number as an int.
     */
    private void store(long time, int no) throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeLong(time);
        out.writeInt(no);
        out.close();
    }

    @Test
    public void countsDownWrapsAndIsTakenUpAgain() {
        InstNoGenerator g = new InstNoGenerator(file, -3, true);
        assertEquals(-1, g.nextNeg());
        assertEquals(-2, g.nextNeg());
        assertEquals(-3, g.nextNeg());
        // With limit -3 the fourth call wraps back to -1.
        assertEquals(-1, g.nextNeg());
        g.storeNoIntoFile();
        assertEquals(-3, new InstNoGenerator(file, Integer.MIN_VALUE, true).nextNeg());
    }

    @Test
    public void storedNumbersByDay() throws Exception {
        store(System.currentTimeMillis() - DAY, -10);
        // The number was stored a day ago, so true starts afresh at -1 while false goes on at -10.
        assertEquals(-1, new InstNoGenerator(file, Integer.MIN_VALUE, true).nextNeg());
        assertEquals(-10, new InstNoGenerator(file, Integer.MIN_VALUE, false).nextNeg());
        // the same day of another month and year is another day
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        store(yearAgo.getTimeInMillis(), -10);
        assertEquals(-1, new InstNoGenerator(file, Integer.MIN_VALUE, true).nextNeg());
        store(System.currentTimeMillis(), 7);
        // A positive stored 7 yields -7, and a stored 0 yields -1.
        assertEquals(-7, new InstNoGenerator(file, Integer.MIN_VALUE, true).nextNeg());
        store(System.currentTimeMillis(), 0);
        assertEquals(-1, new InstNoGenerator(file, Integer.MIN_VALUE, true).nextNeg());
    }
}
