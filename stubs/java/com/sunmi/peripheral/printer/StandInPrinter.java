/*
 * Stand-in for the Sunmi built-in printer, a device that can't be had here. It writes each piece it
 * prints, with its style, each feed and each cut to standard output and keeps them in PRINTED.
 */
package com.sunmi.peripheral.printer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInPrinter implements SunmiPrinterService {
    public static final StandInPrinter DEVICE = new StandInPrinter();
    private static final String[] ALIGNMENTS = {"left", "center", "right"};

    /** What the printer printed, in order. */
    public static final List<String> PRINTED = Collections.synchronizedList(new ArrayList<>());
    /** The state the printer reports: 1 normal; a test may set an error, such as 6 cover open. */
    public static volatile int state = 1;

    private final Map<Integer, Integer> style = new HashMap<>();
    private int alignment;

    @Override
    public int updatePrinterState() {
        return state;
    }

    @Override
    public void setPrinterStyle(int key, int value) {
        style.put(key, value);
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) {
        this.alignment = alignment;
    }

    @Override
    public void printTextWithFont(String text, String typeface, float fontsize, ICallback callback) {
        print(String.format("%s%s%s size=%.0f linespc=%d x=%d: %s", ALIGNMENTS[alignment],
                isOn(WoyouConsts.ENABLE_BOLD) ? " bold" : "", isOn(WoyouConsts.ENABLE_ILALIC) ? " italic" : "",
                fontsize, style.getOrDefault(WoyouConsts.SET_LINE_SPACING, 0),
                style.getOrDefault(WoyouConsts.SET_LEFT_SPACING, 0), text));
    }

    @Override
    public void lineWrap(int n, ICallback callback) {
        print("feed " + n + " lines");
    }

    @Override
    public void cutPaper(ICallback callback) {
        print("cut");
    }

    private boolean isOn(int key) {
        return style.getOrDefault(key, WoyouConsts.DISABLE) == WoyouConsts.ENABLE;
    }

    private static void print(String piece) {
        PRINTED.add(piece);
        System.out.println("[printer] " + piece);
    }
}
