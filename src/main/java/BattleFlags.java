/**
 * Flags shared by the fight and the pet roster.
 */
public final class BattleFlags {
    // Set when the pet roster changes (Pet.spawn)
    public static boolean petsChanged;
}
