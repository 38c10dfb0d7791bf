package app.model;

/**
 * One part of a loop kit (kits.json): its role (drums, bass, comp, arp, pad...), the loop ids it
 * plays in verse, chorus, fill and ending sections, an optional sound bank program and its volume.
 */
public final class KitPart {
    public String role;
    public String verse;
    public String chorus;
    public String fill;
    public String ending;
    public String bank;
    public int bankSound;
    public int volume;
}
