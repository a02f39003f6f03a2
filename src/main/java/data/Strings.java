package data;

/**
 * Texts of the world carousel: worlds 0-5, then the vault (6). Each is a title line, '\n', then the
 * description that keys 2 and 8 scroll. The carousel keeps its scroll line when it turns, so each
 * text wraps to the same five lines at widths 84 and 89.
 */
public final class Strings {

    /**
     * Each text's index is its world's number, so reordering these moves texts between worlds. An
     * edited text must still wrap to five lines at both widths.
     */
    public static final String[] worldDescriptions = {
        "Wind Hills\nBreezy hills where Wind, Flame and Aqua dice tumble.",
        "Flame Valley\nA hot valley of red rocks, rich in Flame, Aqua and Earth.",
        "Aqua Lake\nCool ponds and lakes where Aqua, Earth and Light gleam.",
        "Earth Woods\nDeep green woods that hold every element but Gloom.",
        "Night Sky\nFly under the moon, where all the six elements fall.",
        "Sun Palace\nThe last land, bright with the sun, for true witches.",
        "Vault\nAll the elements you have collected are kept here."
    };
}
