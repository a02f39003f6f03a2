package data;

/**
 * Texts of the world carousel: worlds 0-5, then the vault (6). Each is a title line, '\n', then the
 * description that keys 2 and 8 scroll.
 */
public final class Strings {

    public static final String[] worldDescriptions = {
        "Wind Hills\nBreezy hills where the dice of Wind, Flame and Aqua tumble down.",
        "Flame Valley\nA hot valley of red rocks. Gather Flame, Aqua and Earth here.",
        "Aqua Lake\nCool ponds and lakes. Aqua, Earth and Light gleam on the water.",
        "Earth Woods\nDeep green woods that hold every element but Gloom.",
        "Night Sky\nFly under the moon, where all six elements fall from the stars.",
        "Sun Palace\nThe last land, bright with the sun. Only a true witch can clear it.",
        "Vault\nAll the elements you have collected are kept here."
    };
}
