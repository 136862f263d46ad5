/*
 * Checks that Device subclasses survive Java serialization with their state and defaults, and how
 * a device's 64-bit signal word is set and read by bit and by byte. roundTrip gives each device
 * messages and signal bit 5, writes it to a byte array and reads a copy back, and checks these
 * shared fields before the caller checks its own.
 */
package com.solrinix.stock;

import static org.junit.Assert.*;

import com.ralvolor.wcs.data.Position;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class DeviceTest {

    @SuppressWarnings("unchecked")
    private static <T extends Device> T roundTrip(T device) throws Exception {
        device.setErrorMsg("错误");
        device.setWarningMsg("警告");
        device.setInfo("信息");
        device.updateSignal(5, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(device);
        out.close();
        T copy = (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(device.getID(), copy.getID());
        assertEquals("错误", copy.getErrorMsg());
        assertEquals("警告", copy.getWarningMsg());
        assertEquals("信息", copy.getInfo());
        // Bit 5 alone gives 1L << 5, which is 32.
        assertEquals(1L << 5, copy.getSignalValue());
        return copy;
    }

    @Test
    public void snapshotsRoundTrip() throws Exception {
        Chain chain = new Chain("C1");
        chain.setAvailAhead(true);
        chain.setOnline(true);
        chain.setOutward(true);
        chain.setXterror(true);
        Chain c = roundTrip(chain);
        // Flags that were never set must come back false, as availBack and zjstarted do.
        assertTrue(c.isAvailAhead() && !c.isAvailBack() && c.isOnline() && c.isXterror() && !c.isZjstarted());
        assertEquals(Boolean.FALSE, c.getDirection());

        Elevator elevator = new Elevator("E1");
        elevator.setHorizonalDirection(Boolean.TRUE);
        elevator.setVerticalLocation(Boolean.FALSE);
        elevator.setAvailable(true);
        Elevator e = roundTrip(elevator);
        assertEquals(Boolean.TRUE, e.getHorizonalDirection());
        // A vertical direction that was never set comes back null, and the elevator is not online.
        assertNull(e.getVerticalDirection());
        assertEquals(Boolean.FALSE, e.getLocation());
        assertTrue(e.isAvailable() && !e.isOnline());

        Allocator allocator = new Allocator("L1");
        allocator.setLine((short) 3);
        allocator.setHorizonalPos(1200);
        allocator.setYDirection(Boolean.TRUE);
        allocator.setEmpty(false);
        Allocator a = roundTrip(allocator);
        assertEquals(3, a.getLine());
        assertEquals(1200, a.getHorizonalPos());
        assertEquals(Boolean.TRUE, a.getYDirection());
        assertNull(a.getDirection());
        assertFalse(a.isEmpty());

        Stacker stacker = new Stacker("S1");
        stacker.setLine((short) 2);
        stacker.setColumn((short) 4);
        stacker.setLayer((short) 6);
        stacker.setForkPos(Stacker.ORIGIN);
        stacker.setZDirection((short) 1);
        stacker.setBoundsWarningMsg("越界");
        Stacker s = roundTrip(stacker);
        assertEquals(2, s.getLine());
        assertEquals(4, s.getColumn());
        assertEquals(6, s.getLayer());
        assertEquals(Stacker.ORIGIN, s.getForkPos());
        // The second fork, never set, reads UNKNOWN.
        assertEquals(Stacker.UNKNOWN, s.getFork2Pos());
        assertEquals(1, s.getZDirection());
        assertEquals("越界", s.getBoundsWarningMsg());

        Agv agv = new Agv("A1");
        Position p = new Position();
        p.x = 3;
        p.y = 4;
        p.angle = 90;
        agv.setPosition(p);
        agv.setColumn((short) 7);
        Agv g = roundTrip(agv);
        assertEquals(p, g.getPosition());
        assertEquals(7, g.getColumn());
        // A layer that was never set reads -1.
        assertEquals(-1, g.getLayer());

        roundTrip(new Entrance("IN1"));
        roundTrip(new Subsystem("SS1"));
    }

    @Test
    public void feedbackSignals() {
        Entrance d = new Entrance("X");
        d.updateSignal(0, true);
        d.updateSignal(9, true);
        // Bits count from 0 at the least significant end, and bytes count from 1, so byte 2, bit 1
        // is bit (2-1)*8+1 = 9.
        assertTrue(d.isSignalBitOn(9));
        assertTrue(d.isSignalBitOn(2, 1));
        assertFalse(d.isSignalBitOn(1, 1));
        d.updateSignal(9, false);
        assertFalse(d.isSignalBitOn(2, 1));

        d.updateSignal(8, (byte) 0xA5);
        d.updateSignal(1, (byte) 0x03);
        // A byte update replaces the whole byte: byte 1 becomes 0x03 over the earlier bit 0, and
        // byte 8 holds bits 56 to 63, giving 0xA500000000000003.
        assertEquals(0xA500000000000003L, d.getSignalValue());
        assertEquals((byte) 0xA5, d.getSignalByteValue(8));
        assertTrue(d.isSignalBitOn(63));
        assertFalse(d.isSignalBitOn(62));
        d.updateSignal(4, (byte) 0xFF);
        assertEquals((byte) 0xFF, d.getSignalByteValue(4));
        assertEquals(0, d.getSignalByteValue(5));

        // signalString lists bits from 0 upward, so 0x5 gives 101 followed by 61 zeros.
        // getDebugString shows byte 8 first instead, each byte with its most significant bit
        // first.
        assertEquals("101" + new String(new char[61]).replace('\0', '0'), Device.signalString(0x5L));
        assertEquals("10100101 00000000 00000000 00000000 11111111 00000000 00000000 00000011", d.getDebugString());

        // Bit 64, bit -1, byte 0, bit 8 within a byte and byte 9 must each throw
        // IllegalArgumentException. This fixes the ranges at bits 0 to 63, bytes 1 to 8, and bits
        // 0 to 7 within a byte.
        for (Runnable bad : new Runnable[] {
                () -> d.updateSignal(64, true), () -> d.isSignalBitOn(-1), () -> d.isSignalBitOn(0, 1),
                () -> d.isSignalBitOn(1, 8), () -> d.getSignalByteValue(9)}) {
            try {
                bad.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
