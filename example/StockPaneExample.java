/*
 * Reads monitor.xml from the classpath into a StockPane before any Swing work. It then builds and
 * shows a scrolling window on the event dispatch thread, and sets states on three devices that it
 * looks up by id.
 */
import com.solrinix.stock.Chain;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockPane;
import com.solrinix.xml.RootElementGenerator;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The library's example: the monitor view of monitor.xml in a window,
 * with a few device states set through the devices' own setters.
 */
public class StockPaneExample {

    public static void main(String[] args) throws Exception {
        final StockPane pane = new StockPane();
        pane.configureFromElement(RootElementGenerator.fromXml(StockPaneExample.class.getResourceAsStream("/monitor.xml")));
        // invokeAndWait blocks main until run returns. An exception thrown inside run reaches main
        // wrapped in an InvocationTargetException, which the throws clause lets through.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("库存监控");
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.add(new JScrollPane(pane));
                frame.pack();
                frame.setVisible(true);

                // The casts hold only while monitor.xml declares C1 as a Chain and S1 as a
                // Stacker; any other type throws ClassCastException here.
                Chain c1 = (Chain) pane.getDeviceInstance("C1");
                c1.setOnline(true);
                c1.setAvailAhead(true);
                c1.setInward(true);
                Stacker s1 = (Stacker) pane.getDeviceInstance("S1");
                s1.setColumn((short) 5);
                s1.setEmpty(false);
                pane.getDeviceInstance("E1").setErrorMsg("提升机故障");
            }
        });
    }
}
