/*
 * Checks how an Instruction renders as text, stamps its start time on BUSY, survives Java
 * serialization and clone, and how internalEquals differs from equals. It ends with the splitting
 * of a cell code.
 */
package com.solrinix.stock;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class InstructionTest {

    /**
     * A transfer numbered 5 from producer S1, with both cells and a carrier set, shared by both
     * tests.
     */
    private static Instruction transfer() {
        Instruction ins = new Instruction(5);
        ins.setType(Instruction.TRANSFER);
        ins.setProducer("S1");
        ins.setFrom(new StockCell("010203"));
        ins.setTo(new StockCell("020304"));
        ins.setCarrier("P01");
        return ins;
    }

    @Test
    public void textStatusEqualityAndSnapshot() throws Exception {
        Instruction ins = transfer();
        // The text reads producer.number, then the type, the from and to cells and the carrier.
        assertEquals("S1.5, 类型:转库 从 010203 到 020304, 托盘:P01", ins.toString());
        ins.setStatus(Instruction.BUSY);
        // Setting BUSY from a fresh instruction records a start time.
        assertTrue(ins.getStartToExecuteTime() > 0);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(ins);
        out.close();
        // The round trip through bytes must keep status, start time, text and the fields
        // internalEquals compares.
        Instruction copy = (Instruction) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(copy.internalEquals(ins));
        assertEquals(ins.toString(), copy.toString());
        assertEquals(Instruction.BUSY, copy.getStatus());
        assertEquals(ins.getStartToExecuteTime(), copy.getStartToExecuteTime());
    }

    @Test
    public void rulesOfStatusEqualityAndText() {
        Instruction ins = transfer();
        ins.setStatus(Instruction.FINISHED);
        ins.setStatus(Instruction.BUSY);
        // Once FINISHED, a later BUSY records no start time, so it stays 0.
        assertEquals(0, ins.getStartToExecuteTime());

        Instruction other = transfer();
        assertTrue(other.internalEquals(ins));
        other.setTo(new StockCell("020305"));
        assertFalse(other.internalEquals(ins));
        // internalEquals sees the changed destination, but equals still holds.
        assertEquals(ins, other);
        Instruction clone = (Instruction) ins.clone();
        assertNotSame(ins, clone);
        assertTrue(clone.internalEquals(ins));

        Instruction in = new Instruction(6);
        in.setType(Instruction.IN);
        in.setTo(new StockCell("010101"));
        // Without a producer the text starts with the dot, and an IN shows a single cell.
        assertEquals(".6, 类型:入库, 库位:010101", in.toString());

        String[] parts = new String[3];
        StockCell.fetchLineColumnLayer("1200305", parts);
        // Seven digits split into three, two and two, so the first part takes the extra digit.
        assertArrayEquals(new String[] {"120", "03", "05"}, parts);
    }
}
