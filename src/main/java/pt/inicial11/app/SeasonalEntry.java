/*
 * Ten empty MainActivity subclasses, one per seasonal name, inside a holder that cannot be
 * instantiated; only their class names differ.
 */
package pt.inicial11.app;

public final class SeasonalEntry {
    /**
     * Private so the holder itself is never created.
     */
    private SeasonalEntry() {}
    public static class Default extends MainActivity {}
    public static class Halloween extends MainActivity {}
    public static class Natal extends MainActivity {}
    public static class Pascoa extends MainActivity {}
    public static class AnoNovo extends MainActivity {}
    public static class Verao extends MainActivity {}
    public static class SantosPopulares extends MainActivity {}
    public static class Inverno extends MainActivity {}
    public static class Primavera extends MainActivity {}
    public static class Outono extends MainActivity {}
}
