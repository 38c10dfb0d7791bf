/*
 * Holds the static tables behind an accompaniment generator, plus lookups that read them. A style
 * row gives a genre index, a group name, the drum row it borrows, a flags word, and pattern
 * strings for each meter with three entries per meter. Drum rows hold '|'-separated lanes. Every
 * lookup starts with findStyle's exact-name scan and then follows names into other tables:
 * drumStyle into DRUM_PATTERNS, and the style name into GENRE_FAMILIES and SONG_TEMPLATES.
 * classifyMeter turns a time signature into the meter code 0 to 3 that the pattern methods take as
 * level. The tables are filled once at class initialisation, and no method here changes them.
 */
package app.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Accompaniment style tables: styles, drum patterns, genre defaults,
 * song templates and instrument choices.
 */
public abstract class StyleCatalog {

    // ── Genre Names (8 musical genres) ──
    public static final String[] GENRES = {
        "pop", "jazz", "latin", "dance", "world", "classical", "electronic", "songs"
    };

    // ── 148 Style Definitions ──
    // Each style: name, genreIndex (into GENRES), category (one of STYLE_GROUPS),
    // drum style (name in DRUM_PATTERNS), flags (bit 0 set: no drums),
    // then pattern arrays for duple, triple and compound meter
    // (drum-side and style-side array per meter, three intensity levels each)
    public static final StyleDef[] STYLES = {
        // ─── genre 0 (pop) ───
        new StyleDef("rock", 0, "rock", "backbeat", 0,
            new String[]{"x---x---x---x---", "X-x-X-x-X-x-X-x-", "XxX-XxX-XxX-XxX-"},
            new String[]{"r---r---r---r---", "r-r-r-r-r-r-r-r-", "r-r-r-f-r-r-r-f-"},
            new String[]{"x---x---x---", "X-x-X-x-X-x-", "XxX-XxX-XxX-"},
            new String[]{"r---r---r---", "r-r-r-r-r-r-", "r-r-r-r-f-f-"},
            null, null),
        new StyleDef("hardrock", 0, "rock", "backbeat16", 0,
            new String[]{"X-x-X-x-X-x-X-x-", "XxXxXxXxXxXxXxXx", "XxXxXxXxXxXxXxXx"},
            new String[]{"r-r-r-r-r-r-r-r-", "rrrrrrrrrrrrrrrr", "rrrrrrrrrrrrffff"},
            null, null, null, null),
        new StyleDef("punk", 0, "rock", "backbeat16", 0,
            new String[]{"X-x-X-x-X-x-X-x-", "X-x-X-x-X-x-X-x-", "XxxxXxxxXxxxXxxx"},
            new String[]{"r-r-r-r-r-r-r-r-", "r-r-r-r-r-r-r-r-", "rrrrrrrrrrrrrrrr"},
            null, null, null, null),
        new StyleDef("metal", 0, "rock", "metal", 0,
            new String[]{"X-x-X-x-X-x-X-x-", "X.xxX.xxX.xxX.xx", "X.xxX.xxX.xxX.xx"},
            new String[]{"r-r-r-r-r-r-r-r-", "r.rrr.rrr.rrr.rr", "r.rrr.rrr.rrf.ff"},
            null, null, null, null),
        new StyleDef("surf", 0, "rock", "surf", 0,
            new String[]{"x---x---x---x---", "1-2-3-4-1-2-3-4-", "1-2-3-4-3-2-1-2-"},
            new String[]{"r---r---r---r---", "r---t---f---t---", "r-r-r-r-r-r-r-r-"},
            null, null, null, null),
        new StyleDef("rocknroll", 0, "rock", "shuffle", 0,
            new String[]{"x---x---x---x---", "X-x-X-x-X-x-X-x-", "X-x-X-x-X-x-X-x-"},
            new String[]{"r---f---r---f---", "r-t-f-s-o-s-f-t-", "r-t-f-s-o-s-f-t-"},
            null, null, null, null),
        new StyleDef("rock68", 0, "rock", "compound", 0,
            null, null, null, null,
            new String[]{"x-----x-----", "X-x-x-X-x-x-", "XxxxxxXxxxxx"},
            new String[]{"r-----------", "r-----f-----", "r-r-r-f-f-f-"}),
        new StyleDef("ballad", 0, "popsongs", "halftime", 0,
            new String[]{"x---------------", "x-------x-------", "1-2-3-2-1-2-3-2-"},
            new String[]{"r---------------", "r-------f-------", "r---f---r---f---"},
            new String[]{"x-----------", "x-------x---", "1-2-3-2-3-2-"},
            new String[]{"r-----------", "r-----------", "r-------f---"},
            new String[]{"x-----------", "x-----x-----", "1-2-3-4-3-2-"},
            new String[]{"r-----------", "r-----f-----", "r-----f-----"}),
        new StyleDef("pop", 0, "popsongs", "backbeat", 0,
            new String[]{"x-------x-------", "X-----x---x-x---", "X-x-X-x-X-x-X-x-"},
            new String[]{"r---------------", "r---f---r---f---", "r-o-r-o-r-o-r-o-"},
            new String[]{"x-----------", "X-----x-x---", "X-x-X-x-X-x-"},
            new String[]{"r-----------", "r---f---f---", "r-r-f-f-r-r-"},
            null, null),
        new StyleDef("poprock16", 0, "popsongs", "backbeat16", 0,
            new String[]{"X-x-X-x-X-x-X-x-", "XxxxXxxxXxxxXxxx", "XxxxXxxxXxxxXxxx"},
            new String[]{"r---r---r---r---", "r-r-r-r-r-r-r-r-", "rrrrrrrrffffrrrr"},
            null, null, null, null),
        new StyleDef("powerballad", 0, "popsongs", "halftime", 0,
            new String[]{"1-2-3-2-1-2-3-2-", "1-2-3-2-x---x---", "1-2-3-2-X-x-X-x-"},
            new String[]{"r---------------", "r-------f-------", "r---r---f---f---"},
            null, null, null, null),
        new StyleDef("disco", 0, "popsongs", "fourfloor", 0,
            new String[]{"..x...x...x...x.", "..x...x...x...x.", "..x...x...x.x.x."},
            new String[]{"r---f---r---f---", "r-o-r-o-r-o-r-o-", "r-o-r-o-r-o-r-o-"},
            null, null, null, null),
        new StyleDef("softrock", 0, "popsongs", "backbeat", 0,
            new String[]{"x-------x-------", "x---x-x-x---x-x-", "x-x-x-x-x-x-x-x-"},
            new String[]{"r---------------", "r-------f-------", "r---r---f---f---"},
            new String[]{"x-----------", "x---x-x-x---", "x-x-x-x-x-x-"},
            new String[]{"r-----------", "r-----------", "r-------f---"},
            null, null),
        new StyleDef("pianoballad", 0, "popsongs", "halftime", 0,
            new String[]{"1-3-5-3-1-3-5-3-", "1-3-5-3-1-3-5-3-", "1353135313531353"},
            new String[]{"r---------------", "r-------f-------", "r-------f---r---"},
            new String[]{"1-3-5-3-5-3-", "1-3-5-3-5-3-", "135313531353"},
            new String[]{"r-----------", "r-----------", "r-------f---"},
            null, null),
        new StyleDef("acousticpop", 0, "popsongs", "backbeat", 0,
            new String[]{"x-------x-------", "x---x-x-..x-x-x-", "x-x-x-x-..x-x-x-"},
            new String[]{"r---------------", "r-------f-------", "r---r---f---f---"},
            null, null, null, null),
        new StyleDef("indiefolk", 0, "popsongs", "stomp", 0,
            new String[]{"x---x---x---x---", "x-x-x-x-x-x-x-x-", "x-xxx-xxx-xxx-xx"},
            new String[]{"r---r---r---r---", "r---r---f---f---", "r-r-r-r-f-f-f-f-"},
            null, null, null, null),
        new StyleDef("funk", 0, "groove", "funk", 0,
            new String[]{"x...........x...", "x..x..x.....x.x.", "x..x..x.x...x.xx"},
            new String[]{"r.....f.....r...", "r..r..f...r.r...", "r..r..f.o.r.r.f."},
            null, null, null, null),
        new StyleDef("soul", 0, "groove", "funk", 0,
            new String[]{"x-------x-------", "x.....x...x.....", "x.....x...x..x.."},
            new String[]{"r---------------", "r.....r...f.....", "r.....r.o.f...r."},
            null, null, null, null),
        new StyleDef("reggae", 0, "groove", "onedrop", 0,
            new String[]{"..x...x...x...x.", "..x...x...x...x.", "..xx..xx..xx..xx"},
            new String[]{"r-------f-------", "r-----r-f-----f-", "r-r...r-f-f...f-"},
            null, null, null, null),
        new StyleDef("shuffle", 0, "groove", "shuffle", 0,
            new String[]{"x---x---x---x---", "x--xx--xx--xx--x", "x--xx--xx--xx--x"},
            new String[]{"r---f---r---f---", "r--tf--so--sf--t", "r--tf--so--sf--t"},
            null, null, null, null),
        new StyleDef("motown", 0, "groove", "motown", 0,
            new String[]{"x---x---x---x---", "x.x.x.x.x.x.x.x.", "x.xxx.xxx.xxx.xx"},
            new String[]{"r---r---r---r---", "r-t-f-s-o-s-f-t-", "r-t-f-s-o-s-f-t-"},
            null, null, null, null),
        new StyleDef("rnbslow", 0, "groove", "hiphop", 2,
            new String[]{"x-------......x-", "x-----x-..x---x-", "x..x..x-..x.x-x."},
            new String[]{"r-----r-........", "r-----r-....r.r.", "r..r..f-..r.r.f."},
            null, null, null, null),
        // ─── genre 1 (jazz) ───
        new StyleDef("swing", 1, "swing", "swing", 0,
            new String[]{"x-------x-------", "....x-------x---", "x-----x---------"},
            new String[]{"r-------f-------", "r---t---f---a---", "r---t---f---a---"},
            new String[]{"x-----------", "....x---x---", "x-----x-...."},
            new String[]{"r-----------", "r---f---a---", "r---t---a---"},
            null, null),
        new StyleDef("bebop", 1, "swing", "swing", 0,
            new String[]{"x-------........", "x-....x.....x...", "x-....x...x...x."},
            new String[]{"r---t---f---a---", "r---t---f---a---", "r-t-f-a-r-t-f-a-"},
            null, null, null, null),
        new StyleDef("cooljazz", 1, "swing", "brush", 0,
            new String[]{"x---------------", "x-------......x-", "x-....x.....x..."},
            new String[]{"r-------f-------", "r-------f-------", "r---t---f---a---"},
            null, null, null, null),
        new StyleDef("manouche", 1, "swing", "none", 1,
            new String[]{"x---x---x---x---", "X-x.X-x.X-x.X-x.", "X-x.X-x.X-x.X-x."},
            new String[]{"r-------f-------", "r-------f-------", "r---f---r---a---"},
            null, null, null, null),
        new StyleDef("bigband", 1, "swing", "swing", 2,
            new String[]{"x-------......x-", "x-----x-....x-x-", "x..x..x-..x-x-x-"},
            new String[]{"r---t---f---a---", "r---t---f---a---", "r-t-f-a-r-t-f-a-"},
            null, null, null, null),
        new StyleDef("dixieland", 1, "early", "march", 0,
            new String[]{"x---x---x---x---", "x---x---x---x---", "x-x-x-x-x-x-x-x-"},
            new String[]{"r-------f-------", "r-------f-------", "r---t---f---a---"},
            null, null, null, null),
        new StyleDef("ragtime", 1, "early", "none", 1,
            new String[]{"....x-------x---", "....x---....x---", "....x-.x....x-.x"},
            new String[]{"r-------f-------", "r-------f-------", "r---....f---...."},
            null, null, null, null),
        new StyleDef("boogie", 1, "early", "shuffle", 0,
            new String[]{"x---x---x---x---", "x--xx--xx--xx--x", "x--xx--xx--xx--x"},
            new String[]{"r-t-f-s-o-s-f-t-", "r-t-f-s-v-s-f-t-", "r-t-f-s-v-s-f-t-"},
            null, null, null, null),
        new StyleDef("stride", 1, "early", "swing", 0,
            new String[]{"....x.......x...", "....x...x...x...", "....x..xx...x.x."},
            new String[]{"r.......f.......", "r.......f.......", "r...t...f...a..."},
            new String[]{"....x...x...", "....x...x...", "....x.x.x..."},
            new String[]{"r...........", "r...........", "r.......f..."},
            null, null),
        new StyleDef("jumpblues", 1, "early", "shuffle", 0,
            new String[]{"x--xx--xx--xx--x", "x--xx--xx--xx--x", "X--xX--xX--xX--x"},
            new String[]{"r---t---f---v---", "r---t---f---v---", "r--rt--tf--fv--v"},
            null, null, null, null),
        new StyleDef("slowblues", 1, "early", "compound", 0,
            null, null, null, null,
            new String[]{"x-----x-----", "x-x-x-x-x-x-", "X-x-x-X-x-x-"},
            new String[]{"r-----f-----", "r-----f-----", "r---t-f---s-"}),
        new StyleDef("jazzballad", 1, "mellow", "brush", 0,
            new String[]{"x---------------", "x-------x-------", "x-------x-----x-"},
            new String[]{"r---------------", "r-------f-------", "r-------t---a---"},
            new String[]{"x-----------", "x-----------", "x-------x---"},
            new String[]{"r-----------", "r-----------", "r-------a---"},
            null, null),
        new StyleDef("jazzwaltz", 1, "mellow", "swing", 0,
            null, null,
            new String[]{"....x-------", "....x-..x-..", "x-..x-..x-.."},
            new String[]{"r-----------", "r---f---a---", "r---t---a---"},
            null, null),
        new StyleDef("lounge", 1, "mellow", "brush", 2,
            new String[]{"x---------------", "1-2-3-2-1-2-3-2-", "1-2-3-4-3-2-1-2-"},
            new String[]{"r---------------", "r---------------", "r-------f-------"},
            null, null, null, null),
        new StyleDef("smoothjazz", 1, "mellow", "halftime", 2,
            new String[]{"x---------------", "x-------....x---", "x-----x-....x-x-"},
            new String[]{"r---------------", "r-----r-f-------", "r-----r-f---a---"},
            null, null, null, null),
        new StyleDef("gospel", 1, "mellow", "backbeat", 2,
            new String[]{"x-------x-------", "x---x-x-x---x-x-", "x-x-x-x-x-x-x-x-"},
            new String[]{"r-------f-------", "r---t---f---a---", "r-r-t---f---a-a-"},
            null, null, null, null),
        // ─── genre 2 (latin) ───
        new StyleDef("chacha", 2, "cuba", "chacha", 0,
            new String[]{"....x-------x---", "....x-------x.x.", "x...x...x...x.x."},
            new String[]{"r-------f-------", "r-------f-------", "r-----r-f-----f-"},
            null, null, null, null),
        new StyleDef("salsa", 2, "cuba", "clave", 0,
            new String[]{"x--x--x---x-x---", "1-2-3-.4-3-.2-3-", "1-2-3-.4-3-.2-3-"},
            new String[]{"......f-----r---", "r.....f-----r---", "r.....f-----r---"},
            null, null, null, null),
        new StyleDef("mambo", 2, "cuba", "clave", 0,
            new String[]{"x---....x---....", "x..x..x...x.x...", "x..x..x.x.x.x.x."},
            new String[]{"......f-----r---", "r.....f-----r---", "r.....f-----r---"},
            null, null, null, null),
        new StyleDef("rumba", 2, "cuba", "clave", 0,
            new String[]{"x--x--x---x-x---", "x--x--x---x-x---", "x--xx-x-x-x-x-x-"},
            new String[]{"......f-----r---", "r.....f-----r---", "r--r..f-----r---"},
            null, null, null, null),
        new StyleDef("bolero", 2, "cuba", "latin16", 0,
            new String[]{"x-------x-------", "1-23-23-1-23-23-", "1-232-231-232-23"},
            new String[]{"r-------f-------", "r-------f-----r-", "r-----r-f-----r-"},
            null, null, null, null),
        new StyleDef("latinjazz", 2, "cuba", "clave", 2,
            new String[]{"x--x--x---x-x---", "1-2-3-.4-3-.2-3-", "1-2-3-.4-3-.2-3-"},
            new String[]{"......f-----r---", "r.....f-----r---", "r.....t-f---a---"},
            null, null, null, null),
        new StyleDef("habanera", 2, "cuba", "marcato", 0,
            new String[]{"x--xx-x-x--xx-x-", "x--xx-x-x--xx-x-", "x--xx-x-x--xx-x-"},
            new String[]{"r-------f-------", "r--ff-f-r--ff-f-", "r--rf-f-r--rf-f-"},
            null, null, null, null),
        new StyleDef("merengue", 2, "cuba", "tambora", 0,
            new String[]{"x---x---x---x---", "x.x.x.x.x.x.x.x.", "xxxxxxxxxxxxxxxx"},
            new String[]{"r---f---r---f---", "r-f-r-f-r-f-r-f-", "r-f-r-f-r-f-r-f-"},
            null, null, null, null),
        new StyleDef("bachata", 2, "cuba", "latin16", 0,
            new String[]{"1-2-3-4-1-2-3-4-", "1-2-3-4-1-2-3-4-", "1-2-3-4-3-2-1-4-"},
            new String[]{"r-------f-------", "r-----f-r-----f-", "r-----f-r-----f-"},
            null, null, null, null),
        new StyleDef("plena", 2, "cuba", "plena", 0,
            new String[]{"x-------x-------", "x...x.x.x...x.x.", "x.x.x.x.x.x.x.x."},
            new String[]{"r-------f-------", "r---f---r---f---", "r-r-f-f-r-r-f-f-"},
            null, null, null, null),
        new StyleDef("calypso", 2, "cuba", "offbeat", 0,
            new String[]{"x---....x---....", "x..x..x.x..x..x.", "x.xx.xx.x.xx.xx."},
            new String[]{"r-------f-------", "r.....f.r.....o.", "r..r..f.r..r..o."},
            null, null, null, null),
        new StyleDef("bossa", 2, "brazil", "bossa", 0,
            new String[]{"x-------x-------", "x-----x-----x---", "x-----x-----x-x-"},
            new String[]{"r-------f-------", "r-----f-f-----r-", "r-----f-f-----r-"},
            null, null, null, null),
        new StyleDef("samba", 2, "brazil", "samba", 0,
            new String[]{"x-------x-------", "x..x..x...x.x...", "x.xx.xx.x.xx.xx."},
            new String[]{"r-------f-------", "r.....f.f.....r.", "r..r..f.f..f..r."},
            null, null, null, null),
        new StyleDef("baiao", 2, "brazil", "baiao", 0,
            new String[]{"x..x..x.x..x..x.", "x..x..x.x..x..x.", "x..x..xxx..x..xx"},
            new String[]{"r.....f.r.....f.", "r..r..f.r..r..f.", "r..r..f.o..r..f."},
            null, null, null, null),
        new StyleDef("tango", 2, "south", "marcato", 0,
            new String[]{"x--xx-x-x--xx-x-", "X--xx-x-X--xx-x-", "X--xx-x-X--xx-x-"},
            new String[]{"r-------f-------", "r--rr-r-f--ff-f-", "r--rr-r-f--ff-a-"},
            null, null, null, null),
        new StyleDef("milonga", 2, "south", "milonga", 0,
            new String[]{"..x...x...x...x.", "..x...x.x.x.x.x.", "x.x.x.x.x.x.x.x."},
            new String[]{"r..r..f.r..r..f.", "r..r..f.r..r..f.", "r..t..f.r..t..f."},
            null, null, null, null),
        new StyleDef("cumbia", 2, "south", "latin16", 0,
            new String[]{"..x...x...x...x.", "..x...x...x...x.", "..x...x...x...xx"},
            new String[]{"r-------f-------", "r---f---r---f---", "r-r-f---r-r-f---"},
            null, null, null, null),
        new StyleDef("joropo", 2, "south", "joropo", 0,
            null, null,
            new String[]{"x-x-x-x-x-x-", "x-x-x-x-x-x-", "x-xxx-xxx-xx"},
            new String[]{"r-----------", "r-------f---", "r---f---f---"},
            null, null),
        new StyleDef("huapango", 2, "mexico", "compound", 0,
            null, null, null, null,
            new String[]{"x-----x-----", "x-x-x-x-x-x-", "xxx-xxxxx-xx"},
            new String[]{"r-----f-----", "r-----f-----", "r--r--f--f--"}),
        new StyleDef("nortena", 2, "mexico", "polka", 0,
            new String[]{"..x...x...x...x.", "..x...x...x...x.", "..x.x.x...x.x.x."},
            new String[]{"r---f---r---f---", "r---f---r---f---", "r---f---t---a---"},
            null, null, null, null),
        new StyleDef("pasodoble", 2, "mexico", "march", 0,
            new String[]{"x---x---x---x---", "x---x-x-x---x-x-", "X-x-x-x-X-x-x-x-"},
            new String[]{"r---r---r---r---", "r---f---r---f---", "r-r-f-f-r-r-f-f-"},
            null, null, null, null),
        // ─── genre 3 (dance) ───
        new StyleDef("waltz", 3, "ballroom", "waltz", 0,
            null, null,
            new String[]{"....x-------", "....x---x---", "....x-x-x-x-"},
            new String[]{"r-----------", "r-----------", "r---....f---"},
            null, null),
        new StyleDef("viennese", 3, "ballroom", "waltz", 0,
            null, null,
            new String[]{"....x---x---", "....X---x---", "....X---x-x-"},
            new String[]{"r-----------", "r---........", "r---........"},
            null, null),
        new StyleDef("foxtrot", 3, "ballroom", "brush", 0,
            new String[]{"x-------x-------", "x---x---x---x---", "x---x-x-x---x-x-"},
            new String[]{"r-------f-------", "r---f---r---f---", "r---t---f---a---"},
            null, null, null, null),
        new StyleDef("polka", 3, "ballroom", "polka", 0,
            new String[]{"..x...x...x...x.", "..x...x...x...x.", "..x.x.x...x.x.x."},
            new String[]{"r---....f---....", "r---....f---....", "r---f---r---f---"},
            null, null, null, null),
        new StyleDef("schottische", 3, "ballroom", "polka", 0,
            new String[]{"x---x---x---x---", "x-x-x-x-x-x-x---", "xxx-xxx-xxx-x---"},
            new String[]{"r---f---r---f---", "r---f---r---f---", "r-r-f-f-r-r-f---"},
            null, null, null, null),
        new StyleDef("landler", 3, "ballroom", "waltz", 0,
            null, null,
            new String[]{"x---x---x---", "x-x-x-x-x-x-", "1-2-3-2-3-2-"},
            new String[]{"r-----------", "r---f---f---", "r---f---f---"},
            null, null),
        new StyleDef("country", 3, "country", "train", 0,
            new String[]{"....x-------x---", "....x-......x-..", "....x-..x...x-x."},
            new String[]{"r-------f-------", "r-------f-------", "r---..a-f---..a-"},
            new String[]{"....x---x---", "....x---x---", "....x-x-x-x-"},
            new String[]{"r-----------", "r-------f---", "r---f---f---"},
            null, null),
        new StyleDef("bluegrass", 3, "country", "none", 1,
            new String[]{"....x-------x---", "1.3.2.3.4.3.2.3.", "1323132313231323"},
            new String[]{"r-------f-------", "r-------f-------", "r---..a-f---..a-"},
            null, null, null, null),
        new StyleDef("folk", 3, "country", "halftime", 0,
            new String[]{"1---3---2---3---", "1-3-2-3-4-3-2-3-", "1-3-2-3-4-3-2-3-"},
            new String[]{"r---------------", "r---f---r---f---", "r-o-r-o-r-o-r-o-"},
            new String[]{"1---3---2---", "1-3-2-3-2-3-", "1-3-2-3-4-3-"},
            new String[]{"r-----------", "r-----------", "r---f---f---"},
            null, null),
        new StyleDef("hoedown", 3, "country", "train", 0,
            new String[]{"....x-------x---", "....x-..x...x-..", "..x.x-..x.x.x-.."},
            new String[]{"r-------f-------", "r-------f-------", "r-..a---f-..a---"},
            null, null, null, null),
        new StyleDef("twostep", 3, "country", "train", 0,
            new String[]{"....x-------x---", "....x-------x---", "..x.x...x.x.x..."},
            new String[]{"r-------f-------", "r-------f-------", "r---r---f---f---"},
            null, null, null, null),
        new StyleDef("cajun", 3, "country", "backbeat", 0,
            new String[]{"x---x---x---x---", "x-x-x-x-x-x-x-x-", "x-xxx-xxx-xxx-xx"},
            new String[]{"r-------f-------", "r---r---f---f---", "r---r---f---f---"},
            null, null, null, null),
        new StyleDef("countrywaltz", 3, "country", "waltz", 0,
            null, null,
            new String[]{"....x---x---", "....x-..x-..", "..1.x-..x-.."},
            new String[]{"r-----------", "r-------f---", "r---....f---"},
            null, null),
        new StyleDef("jig", 3, "celtic", "compound", 0,
            null, null, null, null,
            new String[]{"x-----x-----", "1-2-3-1-2-3-", "x-x-x-x-x-x-"},
            new String[]{"r-----------", "r-----f-----", "r-f-f-r-f-f-"}),
        new StyleDef("reel", 3, "celtic", "none", 1,
            new String[]{"x-x-x-x-x-x-x-x-", "1-2-3-2-1-2-3-2-", "1232123212321232"},
            new String[]{"r---------------", "r-------f-------", "r---r---f---f---"},
            null, null, null, null),
        new StyleDef("hornpipe", 3, "celtic", "none", 1,
            new String[]{"x-x-x-x-x-x-x-x-", "x--xx--xx--xx--x", "x--xx--xx--xx--x"},
            new String[]{"r-------f-------", "r---f---r---f---", "r--rf--fr--rf--f"},
            null, null, null, null),
        new StyleDef("shanty", 3, "celtic", "march", 0,
            new String[]{"x---x---x---x---", "x---x---x---x---", "x---x-x-x---x-x-"},
            new String[]{"r-------f-------", "r---r---f---f---", "r---r---f---f---"},
            null, null,
            new String[]{"x-----x-----", "x-----x-----", "x-x-x-x-x-x-"},
            new String[]{"r-----f-----", "r-----f-----", "r-----f-----"}),
        new StyleDef("slow68", 3, "celtic", "compound", 0,
            null, null, null, null,
            new String[]{"x-----x-----", "1-2-3-4-3-2-", "1-2-3-4-3-2-"},
            new String[]{"r-----------", "r-----------", "r-----f-----"}),
        new StyleDef("tarantella", 3, "celtic", "compound", 0,
            null, null, null, null,
            new String[]{"x-----x-----", "x-x-x-x-x-x-", "XxxXxxXxxXxx"},
            new String[]{"r-----f-----", "r-----f-----", "r-r-r-f-f-f-"}),
        new StyleDef("march", 3, "historic", "march", 0,
            new String[]{"....x-------x---", "....x-------x---", "..x...x...x...x."},
            new String[]{"r-------f-------", "r---....f---....", "r---r---f---f---"},
            new String[]{"....x---x---", "....x---x---", "..x.x-..x-.."},
            new String[]{"r-----------", "r-----------", "r---f---f---"},
            null, null),
        new StyleDef("mazurka", 3, "historic", "waltz", 0,
            null, null,
            new String[]{"....X---x---", "....X---x---", "..x.X---x---"},
            new String[]{"r-----------", "r---....f---", "r---....f---"},
            null, null),
        new StyleDef("minuet", 3, "historic", "none", 1,
            null, null,
            new String[]{"....x---x---", "....x---x---", "x-..x-..x-.."},
            new String[]{"r-----------", "r---t---f---", "r---t---f---"},
            null, null),
        new StyleDef("polonaise", 3, "historic", "march", 0,
            null, null,
            new String[]{"x-xxx---x---", "x-xxx---x---", "x-xxx-x-x-x-"},
            new String[]{"r-------f---", "r---r---f---", "r-rrr---f---"},
            null, null),
        // ─── genre 4 (world) ───
        new StyleDef("vnbolero", 4, "vietnam", "vnbolero", 0,
            new String[]{"1-2-3-2-x---x---", "1-2-3-2-x-x-x-x-", "12321232x.x.x.x."},
            new String[]{"r-------f-------", "r-------f-----r-", "r-----r-f-----r-"},
            null, null, null, null),
        new StyleDef("vnslow", 4, "vietnam", "halftime", 0,
            new String[]{"1-2-3-4-5-4-3-2-", "1-2-3-4-5-4-3-2-", "1234543212345432"},
            new String[]{"r---------------", "r-------f-------", "r-------f-----a-"},
            null, null, null, null),
        new StyleDef("vnrumba", 4, "vietnam", "vnrumba", 0,
            new String[]{"..x...x.....x...", "..x...x.....x...", "..x...x...x.x.x."},
            new String[]{"r-------f-------", "r-----r-f-------", "r-----r-f-----r-"},
            null, null, null, null),
        new StyleDef("boston", 4, "vietnam", "waltz", 2,
            null, null,
            new String[]{"x-----------", "1-2-3-2-3-2-", "1-2-3-4-3-2-"},
            new String[]{"r-----------", "r-----------", "r-------f---"},
            null, null),
        new StyleDef("afrobeat", 4, "africa", "latin16", 0,
            new String[]{"x..x..x...x.x...", "x..x..x.x.x..x..", "x.xx.xx.x.xx.xx."},
            new String[]{"r.....f.r.....f.", "r..r..f.r..r..f.", "r..r..f.r.or..f."},
            null, null, null, null),
        new StyleDef("afro68", 4, "africa", "afro", 0,
            null, null, null, null,
            new String[]{"x-----x-----", "x-x-x-x-x-x-", "x.x.xx.x.x.x"},
            new String[]{"r-----f-----", "r-----f--f--", "r--r--f--f--"}),
        new StyleDef("highlife", 4, "africa", "latin16", 0,
            new String[]{"x---....x---....", "x.x.x.x.x.x.x.x.", "x.xx.xx.x.xx.xx."},
            new String[]{"r-------f-------", "r...f...r...f...", "r.r.f.f.r.r.f.f."},
            null, null, null, null),
        new StyleDef("soukous", 4, "africa", "soukous", 0,
            new String[]{"x-x-x-x-x-x-x-x-", "x.x.x.x.x.x.x.x.", "xx.xxx.xxx.xxx.x"},
            new String[]{"r---f---r---f---", "r.r.f.r.r.r.f.r.", "r.r.f.o.r.r.f.o."},
            null, null, null, null),
        new StyleDef("kizomba", 4, "africa", "kizomba", 0,
            new String[]{"x-------x-------", "x.....x.x.....x.", "x..x..x.x..x..x."},
            new String[]{"r-------f-------", "r.....f.r.......", "r.....f.r.....f."},
            null, null, null, null),
        new StyleDef("ska", 4, "caribbean", "offbeat", 0,
            new String[]{"..x...x...x...x.", "..x...x...x...x.", "..xx..xx..xx..xx"},
            new String[]{"r---r---r---r---", "r---t---f---a---", "r-t-f-s-o-s-f-a-"},
            null, null, null, null),
        new StyleDef("zouk", 4, "caribbean", "latin16", 0,
            new String[]{"x.....x.........", "x.....x...x.....", "x..x..x.x.x..x.."},
            new String[]{"r.....f.........", "r.....f...r.....", "r..r..f.r.r..f.."},
            null, null, null, null),
        new StyleDef("son", 4, "caribbean", "clave", 0,
            new String[]{"x--x--x---x-x---", "x--x--x---x-x---", "1-2-3-.4-3-.2-3-"},
            new String[]{"......f-----r---", "......f-----r---", "r.....f-----r---"},
            null, null, null, null),
        new StyleDef("dancehall", 4, "caribbean", "dancehall", 0,
            new String[]{"x.....x.x.......", "x.....x.x.....x.", "x..x..x.x..x..x."},
            new String[]{"r.....r.r.......", "r.....r.r.....r.", "r..r..r.f..f..r."},
            null, null, null, null),
        new StyleDef("soca", 4, "caribbean", "soca", 0,
            new String[]{"x---x---x---x---", "x.x.x.x.x.x.x.x.", "xx.xx.xx.xx.xx.x"},
            new String[]{"r.r.r.r.r.r.r.r.", "r.r.f.f.r.r.f.f.", "r.r.f.o.r.r.f.o."},
            null, null, null, null),
        new StyleDef("flamenco", 4, "europe", "none", 1,
            new String[]{"x---x---x---x---", "x.xxx.xxx.xxx.xx", "xxxxxxxxxxxxxxxx"},
            new String[]{"r---------------", "r---------------", "r-------f-------"},
            null, null, null, null),
        new StyleDef("klezmer", 4, "europe", "polka", 0,
            new String[]{"..x...x...x...x.", "..x...x...x...x.", "..x.x.x...x.x.x."},
            new String[]{"r---....f---....", "r---....f---....", "r---t---f---a---"},
            null, null, null, null),
        new StyleDef("middleeastern", 4, "europe", "maqsum", 0,
            new String[]{"x---------------", "x-------x-------", "x.x...x.x.....x."},
            new String[]{"r---------------", "r-------r-------", "r.r...r.r.....r."},
            null, null, null, null),
        new StyleDef("musette", 4, "europe", "waltz", 0,
            null, null,
            new String[]{"....x---x---", "....x-x-x-x-", "....xxxxxxxx"},
            new String[]{"r-----------", "r-----------", "r---....f---"},
            null, null),
        new StyleDef("bhangra", 4, "asia", "bhangra", 0,
            new String[]{"x---x---x---x---", "x.....x.x.......", "x.....x.x.....x."},
            new String[]{"r---r---r---r---", "r.....r.r.......", "r.....r.r.....f."},
            null, null, null, null),
        new StyleDef("hawaiian", 4, "asia", "brush", 0,
            new String[]{"x---x---x---x---", "X-x-X-x-X-x-X-x-", "X-x-X-x-X-x-X-x-"},
            new String[]{"r-------f-------", "r-------f-------", "r---f---r---f---"},
            null, null, null, null),
        new StyleDef("mariachi", 4, "americas", "none", 1,
            new String[]{"....x-------x---", "....x---....x---", "....x.x.....x.x."},
            new String[]{"r-------f-------", "r-------f-------", "r---....f---...."},
            new String[]{"....x---x---", "....x---x---", "....x.x.x.x."},
            new String[]{"r-----------", "r---........", "r---........"},
            null, null),
        new StyleDef("huayno", 4, "americas", "andean", 0,
            new String[]{"x-x-x-x-x-x-x-x-", "x-xxx-xxx-xxx-xx", "x-xxx-xxx-xxx-xx"},
            new String[]{"r---f---r---f---", "r---f---r---f---", "r-r-f-f-r-r-f-f-"},
            null, null, null, null),
        // ─── genre 5 (classical) ───
        new StyleDef("alberti", 5, "keyboard", "none", 1,
            new String[]{"x---------------", "x---------------", "x-------x-------"},
            new String[]{"r-f-t-f-r-f-t-f-", "r-f-t-f-r-f-t-f-", "rftfrftfrftfrftf"},
            new String[]{"x-----------", "x-----------", "x-----------"},
            new String[]{"r-f-t-f-r-f-", "r-f-t-f-r-f-", "rftfrftfrftf"},
            null, null),
        new StyleDef("arpeggio", 5, "keyboard", "none", 3,
            new String[]{"1-2-3-4-1-2-3-4-", "1-2-3-4-5-4-3-2-", "1234321212343212"},
            new String[]{"r---------------", "r---------------", "r-------f-------"},
            new String[]{"1-2-3-4-3-2-", "1-2-3-4-3-2-", "123432123432"},
            new String[]{"r-----------", "r-----------", "r-----------"},
            null, null),
        new StyleDef("nocturne", 5, "keyboard", "none", 3,
            null, null, null, null,
            new String[]{"1-2-3-4-3-2-", "1-2-3-4-3-2-", "123454321234"},
            new String[]{"r-----------", "r-----------", "r-----f-----"}),
        new StyleDef("ostinato", 5, "keyboard", "none", 1,
            new String[]{"x-x-x-x-x-x-x-x-", "x-x-x-x-x-x-x-x-", "xxxxxxxxxxxxxxxx"},
            new String[]{"r-------f-------", "r---r---f---f---", "r---r---f---f---"},
            new String[]{"x-x-x-x-x-x-", "x-x-x-x-x-x-", "xxxxxxxxxxxx"},
            new String[]{"r-----------", "r-----f-----", "r---r---f---"},
            null, null),
        new StyleDef("continuo", 5, "keyboard", "none", 1,
            new String[]{"x---x---x---x---", "x---x---x---x---", "X-x-X-x-X-x-X-x-"},
            new String[]{"r---r---r---r---", "r---t---f---a---", "r-r-t-t-f-f-a-a-"},
            new String[]{"x---x---x---", "x---x---x---", "x-x-x-x-x-x-"},
            new String[]{"r---r---r---", "r---t---f---", "r-r-t-t-f-f-"},
            null, null),
        new StyleDef("pavane", 5, "dances", "none", 3,
            new String[]{"x---------------", "x-------x-------", "x---x---x---x---"},
            new String[]{"r---------------", "r-------f-------", "r---r---f---f---"},
            null, null, null, null),
        new StyleDef("siciliana", 5, "dances", "none", 1,
            null, null, null, null,
            new String[]{"x--xx-x--xx-", "x--xx-x--xx-", "x--xx-x--xx-"},
            new String[]{"r-----f-----", "r--rr-f--ff-", "r--rr-f--ff-"}),
        new StyleDef("barcarolle", 5, "dances", "none", 1,
            null, null, null, null,
            new String[]{"....x-....x-", "..x-x-..x-x-", "..x-x-..x-x-"},
            new String[]{"r-----f-----", "r-----f-----", "r--r--f--f--"}),
        new StyleDef("gavotte", 5, "dances", "none", 1,
            new String[]{"....x---x---x---", "....x-x-x-x-x---", "....x-x-x-x-x-x-"},
            new String[]{"....r---f---r---", "....r-------f---", "....r---t---f---"},
            null, null, null, null),
        new StyleDef("sarabande", 5, "dances", "none", 1,
            null, null,
            new String[]{"x---x-------", "x---X-------", "x---X---x---"},
            new String[]{"r---r-------", "r---f-------", "r---f---r---"},
            null, null),
        new StyleDef("chorale", 5, "ensemble", "none", 3,
            new String[]{"x-------x-------", "x---x---x---x---", "x---x---x---x---"},
            new String[]{"r-------f-------", "r---t---f---a---", "r---t---f---a---"},
            new String[]{"x-------x---", "x---x---x---", "x---x---x---"},
            new String[]{"r-----------", "r---t---f---", "r---t---f---"},
            null, null),
        new StyleDef("oompah", 5, "ensemble", "march", 0,
            new String[]{"....x-------x---", "....x---....x---", "....x-x.....x-x."},
            new String[]{"r-------f-------", "r---....f---....", "r---....f---...."},
            null, null, null, null),
        new StyleDef("pizzicato", 5, "ensemble", "none", 1,
            new String[]{"..x...x...x...x.", "..x...x...x...x.", "..x.x.x...x.x.x."},
            new String[]{"r...f...r...f...", "r...f...r...f...", "r.r.f.f.r.r.f.f."},
            new String[]{"..x...x.....", "..x...x...x.", "..x.x.x.x.x."},
            new String[]{"r...........", "r...f...f...", "r...f...f..."},
            null, null),
        new StyleDef("lullaby68", 5, "ensemble", "none", 1,
            null, null, null, null,
            new String[]{"1-----3-----", "1-2-3-2-3-2-", "1-2-3-2-3-2-"},
            new String[]{"r-----------", "r-----------", "r-----f-----"}),
        // ─── genre 6 (electronic) ───
        new StyleDef("house", 6, "club", "house", 0,
            new String[]{"x..x..x.x..x..x.", "x..x..x.x..x..x.", "x..x..x.x..x..x."},
            new String[]{"r---r---r---r---", "r-o-r-o-r-o-r-o-", "r.o.r.o.r.o.r.o."},
            null, null, null, null),
        new StyleDef("deephouse", 6, "club", "house", 2,
            new String[]{"..x...x...x...x.", "..x.....x.x.....", "..x...x.x.x...x."},
            new String[]{"r.......r.......", "r...r.r.r...r.r.", "r.r.r.f.r.r.r.f."},
            null, null, null, null),
        new StyleDef("techno", 6, "club", "techno", 0,
            new String[]{"..x...x...x...x.", "..x...x...x...x.", ".x.x.x.x.x.x.x.x"},
            new String[]{"r---r---r---r---", "r-r-r-r-r-r-r-r-", "r.r.r.r.r.r.r.r."},
            null, null, null, null),
        new StyleDef("trance", 6, "club", "fourfloor", 0,
            new String[]{"x-------x-------", "1234321212343212", "1234321212343212"},
            new String[]{".r.r.r.r.r.r.r.r", ".r.r.r.r.r.r.r.r", ".rrr.rrr.rrr.rrr"},
            null, null, null, null),
        new StyleDef("edm", 6, "club", "fourfloor", 0,
            new String[]{"x-------x-------", "1-2-3-4-1-2-3-4-", "1234321212343212"},
            new String[]{"r---r---r---r---", "r---r---r---r---", "r-o-r-o-r-o-r-o-"},
            null, null, null, null),
        new StyleDef("garage", 6, "club", "garage", 0,
            new String[]{"x.....x.........", "x.....x.x.....x.", "x..x..x.x..x..x."},
            new String[]{"r.....r.........", "r.....r...r.....", "r.....r...r...f."},
            null, null, null, null),
        new StyleDef("lofi", 6, "beats", "hiphop", 2,
            new String[]{"x---------------", "x-------......x-", "x-----x-....x-x-"},
            new String[]{"r-----r-........", "r-----r-....r---", "r-----r-..f.r---"},
            null, null, null, null),
        new StyleDef("trap", 6, "beats", "trap", 0,
            new String[]{"x---------------", "x---------------", "x-----------x---"},
            new String[]{"r---------------", "r-----------r---", "r......r....r..."},
            null, null, null, null),
        new StyleDef("dnb", 6, "beats", "dnb", 0,
            new String[]{"x---------------", "x---------------", "x-------x-----x-"},
            new String[]{"r-------f-------", "r-----r-f-----f-", "r-r...r-f-f...f-"},
            null, null, null, null),
        new StyleDef("dubstep", 6, "beats", "dubstep", 0,
            new String[]{"x---------------", "x---------------", "x-------x-------"},
            new String[]{"r---------------", "r-------r-------", "r-----r-r-----r-"},
            null, null, null, null),
        new StyleDef("reggaeton", 6, "beats", "reggaeton", 0,
            new String[]{"x--x--x-x--x--x-", "x--x--x-x--x--x-", "x..x..x.x..x..x."},
            new String[]{"r--f--r-f--r--f-", "r--f--r-f--r--f-", "r..f..r.f..r..f."},
            null, null, null, null),
        new StyleDef("amapiano", 6, "beats", "amapiano", 0,
            new String[]{"x-------x-------", "x.....x...x.....", "x.....x...x...x."},
            new String[]{".....r...r......", ".....r...r....r.", ".....r.r.r....r."},
            null, null, null, null),
        new StyleDef("synthpop", 6, "synth", "backbeat", 0,
            new String[]{"x---x---x---x---", "x---x---x---x---", "X-x-X-x-X-x-X-x-"},
            new String[]{"r-r-r-r-r-r-r-r-", "r-o-r-o-r-o-r-o-", "rorororororororo"},
            null, null, null, null),
        new StyleDef("synthwave", 6, "synth", "backbeat16", 0,
            new String[]{"x-------x-------", "x-x-x-x-x-x-x-x-", "xxxxxxxxxxxxxxxx"},
            new String[]{"r-r-r-r-r-r-r-r-", "rrrrrrrrrrrrrrrr", "rorororororororo"},
            null, null, null, null),
        new StyleDef("chillout", 6, "synth", "halftime", 2,
            new String[]{"x---------------", "x---------------", "x-------x-------"},
            new String[]{"r---------------", "r-----r---......", "r-----r---f....."},
            null, null, null, null),
        new StyleDef("ambient", 6, "synth", "none", 3,
            new String[]{"x---------------", "x---------------", "1-------3-------"},
            new String[]{"r---------------", "r---------------", "r---------------"},
            new String[]{"x-----------", "x-----------", "1-----3-----"},
            new String[]{"r-----------", "r-----------", "r-----------"},
            null, null),
        new StyleDef("chiptune", 6, "synth", "techno", 0,
            new String[]{"x-x-x-x-x-x-x-x-", "1-3-1-3-1-3-1-3-", "1313131313131313"},
            new String[]{"r-r-r-r-r-r-r-r-", "r-o-r-o-r-o-r-o-", "rorororororororo"},
            null, null, null, null),
        // ─── genre 7 (songs) ───
        new StyleDef("fingerpicking", 7, "guitar", "none", 1,
            new String[]{"..3...2...3...4.", "..3...2...3...4.", "..3.2.3...3.2.4."},
            new String[]{"r-------f-------", "r---f---r---f---", "r---f---r---f---"},
            new String[]{"..3...2...3.", "..3...2...3.", "..3.2.3.2.4."},
            new String[]{"r-----------", "r---f---f---", "r---f---f---"},
            null, null),
        new StyleDef("campfire", 7, "guitar", "none", 1,
            new String[]{"x---x---x---x---", "x---x-x---x-x-x-", "x---x-x---x-x-x-"},
            new String[]{"r---------------", "r-------f-------", "r-------f-------"},
            null, null, null, null),
        new StyleDef("ukulele", 7, "guitar", "none", 1,
            new String[]{"x-x-x-x-x-x-x-x-", "x-x-..x-x-x-..x-", "x.xx.xx.x.xx.xx."},
            new String[]{"r-------f-------", "r-------f-------", "r---r---f---f---"},
            null, null, null, null),
        new StyleDef("children", 7, "family", "bells", 0,
            new String[]{"x---x---x---x---", "x---x---x---x---", "X-x-X-x-X-x-X-x-"},
            new String[]{"r---r---r---r---", "r---f---r---f---", "r---f---r---f---"},
            new String[]{"x---x---x---", "x---x---x---", "x-x-x-x-x-x-"},
            new String[]{"r---r---r---", "r---f---f---", "r---f---f---"},
            null, null),
        new StyleDef("lullaby", 7, "family", "none", 1,
            null, null,
            new String[]{"1-----3-----", "1-2-3-2-3-2-", "1-2-3-2-3-2-"},
            new String[]{"r-----------", "r-----------", "r-----------"},
            null, null),
        new StyleDef("musicbox", 7, "family", "none", 1,
            new String[]{"1-2-3-2-1-2-3-2-", "1-3-2-3-1-3-2-3-", "1323132313231323"},
            new String[]{"r---------------", "r-------o-------", "r---o---r---o---"},
            new String[]{"1-2-3-2-3-2-", "1-3-2-3-2-3-", "132313231323"},
            new String[]{"r-----------", "r-----------", "r-----o-----"},
            null, null),
        new StyleDef("holiday", 7, "family", "bells", 0,
            new String[]{"....x-------x---", "....x-..x...x-..", "..x...x...x...x."},
            new String[]{"r-------f-------", "r-------f-------", "r---f---r---f---"},
            null, null, null, null),
        new StyleDef("hymn", 7, "family", "none", 3,
            new String[]{"x---------------", "x-------x-------", "x---x---x---x---"},
            new String[]{"r---------------", "r---------------", "r-------f-------"},
            new String[]{"x-----------", "x-------x---", "x---x---x---"},
            new String[]{"r-----------", "r-----------", "r-----------"},
            null, null),
        new StyleDef("doowop", 7, "themes", "compound", 0,
            null, null, null, null,
            new String[]{"1-2-3-1-2-3-", "1-2-3-1-2-3-", "1-2-3-4-3-2-"},
            new String[]{"r-----------", "r-----------", "r-----f-----"}),
        new StyleDef("western", 7, "themes", "train", 0,
            new String[]{"....x-------x---", "....x-......x-..", "..x.x-..x.x.x-.."},
            new String[]{"r-------f-------", "r-------f-------", "r--r----f--f----"},
            null, null, null, null),
        new StyleDef("circus", 7, "themes", "polka", 0,
            new String[]{"..x...x...x...x.", "..x...x...x...x.", "..x.x.x...x.x.x."},
            new String[]{"r---....f---....", "r---f---r---f---", "r---f---r---f---"},
            null, null, null, null),
        new StyleDef("epic", 7, "themes", "epic", 2,
            new String[]{"x---------------", "x---------------", "X-------X-------"},
            new String[]{"r---------------", "r---------------", "r-------r-------"},
            null, null, null, null),
        new StyleDef("anthem", 7, "themes", "stomp", 0,
            new String[]{"x-------x-------", "x---x---x---x---", "X-x-X-x-X-x-X-x-"},
            new String[]{"r---------------", "r-------r-------", "r---r---r---r---"},
            null, null, null, null)
    };

    // ── 52 Drum Patterns ──
    // Each: name, pattern sets for duple, triple and compound meter
    // (three levels each, lanes separated by '|'), and a final value
    public static final AudioSettings[] DRUM_PATTERNS = {
        new AudioSettings("none", null, null, null, 3),
        new AudioSettings("backbeat",
            new String[]{"k.......k.......|....s.......s...|h...h...h...h...",
                "k.......k.......|....s.......s...|h.h.h.h.h.h.h.h.", "k.......k.k.....|....s.......s...|h.h.h.h.h.h.h.o."},
            new String[]{"k...........|........s...|h...h...h...", "k...........|....s...s...|h.h.h.h.h.h.",
                "k.....k.....|....s...s...|h.h.h.h.h.h."},
            new String[]{"k...........|......s.....|h.....h.....", "k...........|......s.....|h.h.h.h.h.h.",
                "k.........k.|......s.....|h.h.h.h.h.h."}, 3),
        new AudioSettings("backbeat16",
            new String[]{"k.......k.......|....s.......s...|h.h.h.h.h.h.h.h.",
                "k.......k.......|....s.......s...|hhhhhhhhhhhhhhhh", "k.....k.k.....k.|....s.......s...|hhhhhhhhhhhhhhhh"},
            null, null, 3),
        new AudioSettings("halftime",
            new String[]{"k...............|........s.......|h...h...h...h...",
                "k...............|........s.......|h.h.h.h.h.h.h.h.", "k.........k.....|........s.......|h.h.h.h.h.h.h.h."},
            new String[]{"k...........|........m...|h...h...h...", "k...........|........s...|h.h.h.h.h.h.",
                "k.....k.....|........s...|h.h.h.h.h.h."},
            new String[]{"k...........|......m.....|h.....h.....", "k...........|......s.....|h.....h.....",
                "k...........|......s.....|h.h.h.h.h.h."}, 3),
        new AudioSettings("fourfloor",
            new String[]{"k...k...k...k...|................|..o...o...o...o.",
                "k...k...k...k...|....s.......s...|..o...o...o...o.", "k...k...k...k...|....s.......s...|h.o.h.o.h.o.h.o."},
            null, null, 3),
        new AudioSettings("shuffle",
            new String[]{"k.......k.......|....s.......s...|h..hh..hh..hh..h",
                "k.......k.......|....s.......s...|h..hh..hh..hh..h", "k.......k..k....|....s..g....s..g|h..hh..hh..hh..h"},
            null, null, 3),
        new AudioSettings("swing",
            new String[]{"k...............|................|r...r..rr...r..r",
                "k...............|....p.......p...|r...r..rr...r..r", "k.........k.....|....p.......p...|r...r..rr...r..r"},
            new String[]{"k...........|............|r...r..rr...", "k...........|....p...p...|r...r..rr...",
                "k...........|....p...p...|r..rr..rr..r"}, null, 3),
        new AudioSettings("brush",
            new String[]{"k...............|................|r.......r.......",
                "k...............|....p.......p...|r...r...r...r...", "k...............|....p.......p...|r...r..rr...r..r"},
            new String[]{"k...........|............|r...r...r...", "k...........|....p...p...|r...r...r...",
                "k...........|....p...p...|r...r..rr..."}, null, 3),
        new AudioSettings("onedrop",
            new String[]{"........k.......|........m.......|h...h...h...h...",
                "........k.......|........m.......|h.h.h.h.h.h.h.h.", "........k.......|........m.......|h.h.h.o.h.h.h.o."},
            null, null, 3),
        new AudioSettings("bossa",
            new String[]{"k.......k.......|m..m..m...m.m...|................",
                "k.....k.k.....k.|m..m..m...m.m...|z.z.z.z.z.z.z.z.", "k.....k.k.....k.|m..m..m...m.m...|zzZzzzZzzzZzzzZz"},
            null, null, 3),
        new AudioSettings("samba",
            new String[]{"k...K...k...K...|................|z.z.z.z.z.z.z.z.",
                "k...K...k...K...|m..m..m...m.m...|zzzZzzzZzzzZzzzZ", "k..kK...k..kK...|m..m..m...m.m...|zzzZzzzZzzzZzzzZ"},
            null, null, 3),
        new AudioSettings("chacha",
            new String[]{"k.......k.......|....m.......m...|b...b...b...b...",
                "k.......k.......|....m.......m.m.|b...b...b...b...",
                "k.......k.......|....m.......m.m.|b...b...b...b...|h.h.h.h.h.h.h.h."}, null, null, 3),
        new AudioSettings("clave",
            new String[]{"k.......k.......|v..v..v...v.v...|................",
                "k.......k.......|v..v..v...v.v...|b...b...b...b...",
                "k.......k.......|v..v..v...v.v...|b...b...b...b...|..t.t...T.T.t.t."}, null, null, 3),
        new AudioSettings("marcato",
            new String[]{"k...............|........m.......|................",
                "k...k...k...k...|....m.......m...|................", "k...k...k...k...|....m.......m.m.|h.h.h.h.h.h.h.h."},
            null, null, 3),
        new AudioSettings("march",
            new String[]{"k.......k.......|....s.......s...|................",
                "k.......k.......|S.s.S.s.S.s.S.s.|................", "k.......k.......|S.ssS.s.S.ssS.ss|c..............."},
            new String[]{"k...........|....s...s...|............", "k...........|S.s.S.s.S.s.|............",
                "k...........|S.ssS.s.S.ss|............"}, null, 3),
        new AudioSettings("waltz", null,
            new String[]{"k...........|............|....h...h...", "k...........|....m...m...|....h...h...",
                "k...........|....m...m...|h.h.h.h.h.h.|i..........."}, null, 3),
        new AudioSettings("train",
            new String[]{"k.......k.......|....s.......s...|................",
                "k.......k.......|....s.......s...|h.h.h.h.h.h.h.h.", "k.......k.......|s.s.S.s.s.s.S.s.|h.h.h.h.h.h.h.h."},
            null, null, 3),
        new AudioSettings("compound", null, null,
            new String[]{"k...........|......s.....|h.....h.....", "k...........|......s.....|h.h.h.h.h.h.",
                "k...k.......|......s...s.|h.h.h.h.h.h."}, 3),
        new AudioSettings("dnb",
            new String[]{"k.........k.....|....s.......s...|h.h.h.h.h.h.h.h.",
                "k.........k.....|....s.......s...|hhhhhhhhhhhhhhhh", "k.........k..k..|....s.......s.s.|hhhhhhhhhhhhhhhh"},
            null, null, 3),
        new AudioSettings("trap",
            new String[]{"k......k........|........s.......|........d.......|h.h.h.h.h.h.h.h.",
                "k......k..k.....|........s.......|........d.......|hhhhhhhhhhhhhhhh",
                "k......k..k....k|........s.......|........d.......|hhhhhhhhhhhhhhhh|..............o."}, null, null, 3),
        new AudioSettings("house",
            new String[]{"k...k...k...k...|................|..o...o...o...o.",
                "k...k...k...k...|....d.......d...|..o...o...o...o.", "k...k...k...k...|....d.......d...|hho.hho.hho.hho."},
            null, null, 3),
        new AudioSettings("techno",
            new String[]{"k...k...k...k...|................|h.h.h.h.h.h.h.h.",
                "k...k...k...k...|....d.......d...|hhhhhhhhhhhhhhhh",
                "k...k...k...k...|....d.......d...|hhhhhhhhhhhhhhhh|..o...o...o...o."}, null, null, 3),
        new AudioSettings("reggaeton",
            new String[]{"k.......k.......|...s..s....s..s.|................",
                "k.......k.......|...s..s....s..s.|h.h.h.h.h.h.h.h.",
                "k.......k.......|...s..s....s..s.|...d..d....d..d.|hhhhhhhhhhhhhhhh"}, null, null, 3),
        new AudioSettings("dubstep",
            new String[]{"k...............|........s.......|................",
                "k.........k.....|........s.......|h...h...h...h...", "k.........k.....|........s.......|h.h.h.h.h.h.h.h."},
            null, null, 3),
        new AudioSettings("hiphop",
            new String[]{"k.........k.....|....s.......s...|h...h...h...h...",
                "k.........k.....|....s.......s...|....d.......d...|h.h.h.h.h.h.h.h.",
                "k.........k..k..|....s..g....s..g|....d.......d...|h.h.h.h.h.h.h.h."}, null, null, 3),
        new AudioSettings("afro", null, null,
            new String[]{"k...........|............|b.b.bb.b.b.b", "k.....k.....|............|b.b.bb.b.b.b",
                "k.....k.....|...t.....t..|b.b.bb.b.b.b"}, 3),
        new AudioSettings("latin16",
            new String[]{"k.......k.......|................|b...b...b...b...",
                "k.......k.......|...t...T..t...T.|b...b...b...b...|q.q.q.q.q.q.q.q.",
                "k.......k.......|...t...T..t...T.|b...b...b...b...|qqQqqqQqqqQqqqQq"}, null, null, 3),
        new AudioSettings("tambora",
            new String[]{"k...k...k...k...|............s.s.|................",
                "k...k...k...k...|..T...T...T.s.s.|................", "k...k...k...k...|..T...T...T.s.ss|hhhhhhhhhhhhhhhh"},
            null, null, 3),
        new AudioSettings("bhangra",
            new String[]{"k.....k.k.......|....s.......s...|................",
                "k.....k.k.......|....s.......s...|..........t.....", "k.....k.k.....k.|....s.......s...|..........t...a."},
            null, null, 3),
        new AudioSettings("maqsum",
            new String[]{"k.......k.......|..m...m.....m...|................",
                "k.......k.......|..m...m.....m...|a...a...a...a...", "k.......k.......|..m...m.....m.m.|a.a.a.a.a.a.a.a."},
            null, null, 3),
        new AudioSettings("epic",
            new String[]{"k...............|................|c...............",
                "k.......k.......|............l...|c...............", "k.......k.......|..........l.l...|c.......c......."},
            null, null, 3),
        new AudioSettings("bells",
            new String[]{"k.......k.......|....s.......s...|a...a...a...a...",
                "k.......k.......|....s.......s...|a.a.a.a.a.a.a.a.",
                "k.......k.......|....s.......s...|a.a.a.a.a.a.a.a.|h...h...h...h..."}, null, null, 3),
        new AudioSettings("surf",
            new String[]{"k.......k.......|....s.......s...|h...h...h...h...",
                "k.......k.......|....s.......s...|h.h.h.h.h.h.h.h.",
                "k.......k.......|....s.......s...|h.h.h.h.h.h.h.h.|............llll"}, null, null, 3),
        new AudioSettings("metal",
            new String[]{"k.......k.......|....s.......s...|h.h.h.h.h.h.h.h.",
                "k.k.k.k.k.k.k.k.|....s.......s...|h.h.h.h.h.h.h.h.", "kkkkkkkkkkkkkkkk|....s.......s...|h.h.h.h.h.h.h.h."},
            null, null, 3),
        new AudioSettings("funk",
            new String[]{"k.......k.......|....s.......s...|h.h.h.h.h.h.h.h.",
                "k......k..k.....|....s.......s..g|hhhhhhhhhhhhhhhh", "k......k..k.....|..g.s..s.g..s..g|hhhhhhhhhhhhhho."},
            null, null, 3),
        new AudioSettings("offbeat",
            new String[]{"k.......k.......|....s.......s...|..o...o...o...o.",
                "k.......k.......|....s.......s...|h.o.h.o.h.o.h.o.", "k...k...k...k...|....s.......s...|h.o.h.o.h.o.h.o."},
            null, null, 3),
        new AudioSettings("polka",
            new String[]{"k.......k.......|....s.......s...|................",
                "k...k...k...k...|..s...s...s...s.|................",
                "k...k...k...k...|..s...s...s...s.|h.h.h.h.h.h.h.h.|i.......i......."}, null, null, 3),
        new AudioSettings("stomp",
            new String[]{"k...k...k...k...|....s.......s...|................",
                "k...k...k...k...|....d.......d...|a...a...a...a...",
                "k...k...k...k...|....s.......s...|....d.......d...|a.a.a.a.a.a.a.a."}, null, null, 3),
        new AudioSettings("motown",
            new String[]{"k...k...k...k...|....s.......s...|h...h...h...h...",
                "k...k...k...k...|....s.......s...|h.h.h.h.h.h.h.h.",
                "k...k...k...k...|....s.......s...|h.h.h.h.h.h.h.h.|a...a...a...a..."}, null, null, 3),
        new AudioSettings("garage",
            new String[]{"k......k........|....s.......s...|h...h...h...h...",
                "k......k........|....d.......d...|h.h..h.h.h.h..h.",
                "k......k..k.....|....s..g....s...|....d.......d...|h.h..h.h.h.h..h.|..o...........o."}, null, null, 3),
        new AudioSettings("amapiano",
            new String[]{"k.......k.......|....m.......m...|h.h.h.h.h.h.h.h.",
                "k.......k.......|....m.......m...|hhhhhhhhhhhhhhhh|..z...z...z...z.",
                "k.....k.k.......|....m.......m.m.|hhhhhhhhhhhhhhhh|..z...z...z...z."}, null, null, 3),
        new AudioSettings("dancehall",
            new String[]{"k.....k.k.....k.|................|h...h...h...h...",
                "k.....k.k.....k.|...s.......s....|h...h...h...h...", "k.....k.k.....k.|...s.......s....|h.h.h.h.h.h.h.h."},
            null, null, 3),
        new AudioSettings("soca",
            new String[]{"k...k...k...k...|................|h.h.h.h.h.h.h.h.",
                "k...k...k...k...|..s...s...s...s.|h.h.h.h.h.h.h.h.",
                "k...k...k...k...|..s...s...s...s.|hhhhhhhhhhhhhhhh|e...e...e...e..."}, null, null, 3),
        new AudioSettings("soukous",
            new String[]{"k...k...k...k...|....s.......s...|h.h.h.h.h.h.h.h.",
                "k...k...k...k...|....s.......s...|hhhhhhhhhhhhhhhh",
                "k...k...k...k...|....s.......s...|hhhhhhhhhhhhhhhh|b...b.b.b...b.b."}, null, null, 3),
        new AudioSettings("kizomba",
            new String[]{"k.....k.k.......|....m.......m...|h...h...h...h...",
                "k.....k.k.......|....m.......m...|h.h.h.h.h.h.h.h.", "k.....k.k.....k.|....m.......m...|h.h.h.h.h.h.h.h."},
            null, null, 3),
        new AudioSettings("vnbolero",
            new String[]{"k.......k.......|....m.......m...|................",
                "k.......k.......|..m...m...m.m...|q.q.q.q.q.q.q.q.",
                "k.......k.......|..m...m...m.m...|q.q.q.q.q.q.q.q.|..t...t...T.t..."}, null, null, 3),
        new AudioSettings("vnrumba",
            new String[]{"k.......k.......|..m...m.....m...|................",
                "k.......k.......|..m...m.....m...|q.q.q.q.q.q.q.q.",
                "k.......k.......|..m...m.....m...|q.q.q.q.q.q.q.q.|b...b...b...b..."}, null, null, 3),
        new AudioSettings("joropo", null,
            new String[]{"k...........|............|q.q.q.q.q.q.", "k...........|....s...s...|q.q.q.q.q.q.",
                "k.....k.....|....s...s...|qqqqqqqqqqqq"}, null, 3),
        new AudioSettings("baiao",
            new String[]{"k..k..k.k..k..k.|................|i...i...i...i...",
                "k..k..k.k..k..k.|....s.......s...|i.I.i.I.i.I.i.I.",
                "k..k..k.k..k..k.|....s.......s...|iiIiiiIiiiIiiiIi|..t.....t...t..."}, null, null, 3),
        new AudioSettings("milonga",
            new String[]{"k..k..k.k..k..k.|................|h...h...h...h...",
                "k..k..k.k..k..k.|....m.......m...|h...h...h...h...", "k..k..k.k..k..k.|....m.......m...|h.h.h.h.h.h.h.h."},
            null, null, 3),
        new AudioSettings("plena",
            new String[]{"k.......k.......|..s.s...s.s.s...|................",
                "k.......k.......|..s.s...s.s.s...|h.h.h.h.h.h.h.h.", "k.......k.......|..s.s...s.s.s...|hhhhhhhhhhhhhhhh"},
            null, null, 3),
        new AudioSettings("andean",
            new String[]{"k.......k.......|..s...s...s...s.|................",
                "k.......k.......|..s...s...s...s.|z.z.z.z.z.z.z.z.", "k...k...k...k...|..s...s...s...s.|z.z.z.z.z.z.z.z."},
            null, null, 3)
    };

    // ── 8 Genre Entries ──
    // Per-genre defaults, indexed like GENRES
    public static final GenreDef[] GENRE_DEFAULTS = {
        new GenreDef("pop", 9, 26, 34, 0),
        new GenreDef("jazz", 33, 27, 33, 0),
        new GenreDef("latin", 1, 25, 34, 0),
        new GenreDef("dance", 9, 26, 34, 0),
        new GenreDef("world", 1, 25, 34, 0),
        new GenreDef("classical", 49, 25, 33, 4),
        new GenreDef("electronic", 25, 28, 39, 0),
        new GenreDef("songs", 1, 26, 34, 0)
    };

    // ── 56 per-style entries that take precedence over the genre defaults ──
    public static final GenreDef[] GENRE_FAMILIES = {
        new GenreDef("rock",         0x11, 0x1E, 0x23, 0x01),
        new GenreDef("hardrock",     0x11, 0x1E, 0x23, 0x01),
        new GenreDef("punk",         0x11, 0x1F, 0x23, 0x01),
        new GenreDef("metal",        0x11, 0x1F, 0x23, 0x01),
        new GenreDef("surf",         0x01, 0x1C, 0x23, 0x00),
        new GenreDef("rocknroll",    0x01, 0x1C, 0x22, 0x00),
        new GenreDef("rock68",       0x11, 0x1E, 0x23, 0x01),
        new GenreDef("poprock16",    0x11, 0x1E, 0x23, 0x01),
        new GenreDef("powerballad",  0x11, 0x1E, 0x22, 0x00),
        new GenreDef("disco",        0x01, 0x1C, 0x25, 0x02),
        new GenreDef("funk",         0x09, 0x1C, 0x25, 0x02),
        new GenreDef("soul",         0x09, 0x1C, 0x22, 0x00),
        new GenreDef("motown",       0x09, 0x1C, 0x22, 0x00),
        new GenreDef("reggae",       0x09, 0x1C, 0x22, 0x00),
        new GenreDef("shuffle",      0x09, 0x1C, 0x22, 0x00),
        new GenreDef("cooljazz",     0x29, 0x1B, 0x21, 0x00),
        new GenreDef("jazzballad",   0x29, 0x1B, 0x21, 0x00),
        new GenreDef("boogie",       0x09, 0x1C, 0x21, 0x00),
        new GenreDef("jumpblues",    0x09, 0x1C, 0x21, 0x00),
        new GenreDef("slowblues",    0x09, 0x1C, 0x22, 0x00),
        new GenreDef("habanera",     0x01, 0x19, 0x21, 0x00),
        new GenreDef("tango",        0x01, 0x19, 0x21, 0x00),
        new GenreDef("milonga",      0x01, 0x19, 0x21, 0x00),
        new GenreDef("bossa",        0x01, 0x19, 0x21, 0x00),
        new GenreDef("pasodoble",    0x31, 0x19, 0x21, 0x04),
        new GenreDef("waltz",        0x29, 0x19, 0x21, 0x00),
        new GenreDef("viennese",     0x29, 0x19, 0x21, 0x00),
        new GenreDef("landler",      0x29, 0x19, 0x21, 0x00),
        new GenreDef("mazurka",      0x29, 0x19, 0x21, 0x00),
        new GenreDef("foxtrot",      0x29, 0x1B, 0x21, 0x00),
        new GenreDef("countrywaltz", 0x29, 0x1A, 0x22, 0x00),
        new GenreDef("polka",        0x31, 0x19, 0x21, 0x04),
        new GenreDef("schottische",  0x31, 0x19, 0x21, 0x04),
        new GenreDef("march",        0x31, 0x19, 0x21, 0x04),
        new GenreDef("polonaise",    0x31, 0x19, 0x21, 0x04),
        new GenreDef("shanty",       0x09, 0x1A, 0x21, 0x00),
        new GenreDef("tarantella",   0x01, 0x19, 0x21, 0x00),
        new GenreDef("afrobeat",     0x01, 0x1C, 0x22, 0x00),
        new GenreDef("highlife",     0x01, 0x1C, 0x22, 0x00),
        new GenreDef("soukous",      0x01, 0x1C, 0x22, 0x00),
        new GenreDef("ska",          0x09, 0x1C, 0x22, 0x00),
        new GenreDef("zouk",         0x01, 0x1C, 0x22, 0x00),
        new GenreDef("dancehall",    0x1A, 0x1C, 0x27, 0x00),
        new GenreDef("soca",         0x01, 0x1C, 0x22, 0x00),
        new GenreDef("klezmer",      0x01, 0x19, 0x21, 0x00),
        new GenreDef("musette",      0x29, 0x19, 0x21, 0x00),
        new GenreDef("bhangra",      0x01, 0x1A, 0x22, 0x00),
        new GenreDef("hawaiian",     0x29, 0x1A, 0x22, 0x00),
        new GenreDef("trap",         0x1A, 0x1C, 0x27, 0x00),
        new GenreDef("dubstep",      0x1A, 0x1C, 0x27, 0x00),
        new GenreDef("reggaeton",    0x1A, 0x1C, 0x27, 0x00),
        new GenreDef("amapiano",     0x1A, 0x1C, 0x27, 0x00),
        new GenreDef("doowop",       0x09, 0x1C, 0x21, 0x00),
        new GenreDef("western",      0x29, 0x1A, 0x21, 0x00),
        new GenreDef("circus",       0x31, 0x19, 0x21, 0x04),
        new GenreDef("anthem",       0x11, 0x1A, 0x22, 0x08)
    };

    // ── Song Template Table ──
    // Each: (name, tempo, preferred program numbers in order)
    public static final ImageTintHolder[] SONG_TEMPLATES = {
        new ImageTintHolder("rock", 120, new int[]{2, 19, 30}),
        new ImageTintHolder("hardrock", 132, new int[]{2, 19, 31}),
        new ImageTintHolder("punk", 170, new int[]{2, 31}),
        new ImageTintHolder("metal", 140, new int[]{31, 19}),
        new ImageTintHolder("surf", 160, new int[]{28, 2}),
        new ImageTintHolder("rocknroll", 168, new int[]{4, 19, 28}),
        new ImageTintHolder("rock68", 72, new int[]{2, 19, 30}),
        new ImageTintHolder("ballad", 72, new int[]{1, 5, 49}),
        new ImageTintHolder("pop", 112, new int[]{2, 5, 28}),
        new ImageTintHolder("poprock16", 116, new int[]{2, 28, 30}),
        new ImageTintHolder("powerballad", 70, new int[]{2, 19, 49}),
        new ImageTintHolder("disco", 120, new int[]{3, 5, 28, 49}),
        new ImageTintHolder("softrock", 96, new int[]{3, 5, 28}),
        new ImageTintHolder("pianoballad", 68, new int[]{1, 49}),
        new ImageTintHolder("acousticpop", 104, new int[]{2, 28}),
        new ImageTintHolder("indiefolk", 100, new int[]{1, 28}),
        new ImageTintHolder("funk", 104, new int[]{5, 18, 29}),
        new ImageTintHolder("soul", 92, new int[]{3, 5, 18}),
        new ImageTintHolder("reggae", 80, new int[]{18, 5, 29}),
        new ImageTintHolder("shuffle", 110, new int[]{4, 17, 27}),
        new ImageTintHolder("motown", 120, new int[]{3, 18, 28}),
        new ImageTintHolder("rnbslow", 66, new int[]{5, 3, 50}),
        new ImageTintHolder("swing", 140, new int[]{1, 17, 27, 60}),
        new ImageTintHolder("bebop", 200, new int[]{1, 27, 60}),
        new ImageTintHolder("cooljazz", 120, new int[]{1, 5, 27, 60}),
        new ImageTintHolder("manouche", 180, new int[]{1, 27}),
        new ImageTintHolder("bigband", 160, new int[]{1, 17, 57}),
        new ImageTintHolder("dixieland", 184, new int[]{4, 57}),
        new ImageTintHolder("ragtime", 96, new int[]{4}),
        new ImageTintHolder("boogie", 150, new int[]{4, 17}),
        new ImageTintHolder("stride", 140, new int[]{4}),
        new ImageTintHolder("jumpblues", 160, new int[]{4, 17, 27}),
        new ImageTintHolder("slowblues", 60, new int[]{1, 17, 27}),
        new ImageTintHolder("jazzballad", 64, new int[]{1, 5, 27, 60}),
        new ImageTintHolder("jazzwaltz", 132, new int[]{1, 5, 27}),
        new ImageTintHolder("lounge", 100, new int[]{5, 27}),
        new ImageTintHolder("smoothjazz", 92, new int[]{5, 27}),
        new ImageTintHolder("gospel", 76, new int[]{1, 17, 53}),
        new ImageTintHolder("chacha", 120, new int[]{2, 28}),
        new ImageTintHolder("salsa", 180, new int[]{2, 57}),
        new ImageTintHolder("mambo", 190, new int[]{2, 57}),
        new ImageTintHolder("rumba", 100, new int[]{1, 28}),
        new ImageTintHolder("bolero", 84, new int[]{1, 49}),
        new ImageTintHolder("latinjazz", 160, new int[]{1, 27}),
        new ImageTintHolder("habanera", 80, new int[]{1, 49}),
        new ImageTintHolder("merengue", 140, new int[]{2}),
        new ImageTintHolder("bachata", 128, new int[]{28, 2}),
        new ImageTintHolder("plena", 120, new int[]{2}),
        new ImageTintHolder("calypso", 110, new int[]{2}),
        new ImageTintHolder("bossa", 130, new int[]{1, 5, 27}),
        new ImageTintHolder("samba", 100, new int[]{2, 5}),
        new ImageTintHolder("baiao", 110, new int[]{2}),
        new ImageTintHolder("tango", 120, new int[]{1, 49}),
        new ImageTintHolder("milonga", 116, new int[]{1}),
        new ImageTintHolder("cumbia", 96, new int[]{2}),
        new ImageTintHolder("joropo", 160, new int[]{1}),
        new ImageTintHolder("huapango", 150, new int[]{57, 1}),
        new ImageTintHolder("nortena", 110, new int[]{2}),
        new ImageTintHolder("pasodoble", 116, new int[]{57, 49}),
        new ImageTintHolder("waltz", 90, new int[]{1, 49}),
        new ImageTintHolder("viennese", 174, new int[]{1, 49}),
        new ImageTintHolder("foxtrot", 116, new int[]{1, 57}),
        new ImageTintHolder("polka", 120, new int[]{4}),
        new ImageTintHolder("schottische", 120, new int[]{4}),
        new ImageTintHolder("landler", 120, new int[]{1}),
        new ImageTintHolder("country", 108, new int[]{2, 28}),
        new ImageTintHolder("bluegrass", 180, new int[]{4}),
        new ImageTintHolder("folk", 100, new int[]{1}),
        new ImageTintHolder("hoedown", 160, new int[]{4}),
        new ImageTintHolder("twostep", 168, new int[]{4, 28}),
        new ImageTintHolder("cajun", 140, new int[]{4}),
        new ImageTintHolder("countrywaltz", 110, new int[]{2}),
        new ImageTintHolder("jig", 170, new int[]{1}),
        new ImageTintHolder("reel", 190, new int[]{1}),
        new ImageTintHolder("hornpipe", 150, new int[]{1}),
        new ImageTintHolder("shanty", 110, new int[]{4}),
        new ImageTintHolder("slow68", 96, new int[]{1, 49}),
        new ImageTintHolder("tarantella", 200, new int[]{1}),
        new ImageTintHolder("march", 116, new int[]{1, 57}),
        new ImageTintHolder("mazurka", 132, new int[]{1}),
        new ImageTintHolder("minuet", 112, new int[]{1, 49}),
        new ImageTintHolder("polonaise", 96, new int[]{1}),
        new ImageTintHolder("vnbolero", 76, new int[]{1, 49}),
        new ImageTintHolder("vnslow", 68, new int[]{1, 5, 49}),
        new ImageTintHolder("vnrumba", 104, new int[]{1, 28}),
        new ImageTintHolder("boston", 96, new int[]{1, 49}),
        new ImageTintHolder("afrobeat", 110, new int[]{5, 29}),
        new ImageTintHolder("afro68", 120, new int[]{2}),
        new ImageTintHolder("highlife", 125, new int[]{28, 2}),
        new ImageTintHolder("soukous", 140, new int[]{28}),
        new ImageTintHolder("kizomba", 90, new int[]{5, 90}),
        new ImageTintHolder("ska", 160, new int[]{18, 57}),
        new ImageTintHolder("zouk", 120, new int[]{5}),
        new ImageTintHolder("son", 100, new int[]{1}),
        new ImageTintHolder("dancehall", 96, new int[]{5}),
        new ImageTintHolder("soca", 150, new int[]{2}),
        new ImageTintHolder("flamenco", 120, new int[]{1}),
        new ImageTintHolder("klezmer", 140, new int[]{1}),
        new ImageTintHolder("middleeastern", 100, new int[]{1}),
        new ImageTintHolder("musette", 140, new int[]{4}),
        new ImageTintHolder("bhangra", 100, new int[]{2}),
        new ImageTintHolder("hawaiian", 90, new int[]{28}),
        new ImageTintHolder("mariachi", 120, new int[]{57}),
        new ImageTintHolder("huayno", 120, new int[]{76}),
        new ImageTintHolder("alberti", 108, new int[]{1}),
        new ImageTintHolder("arpeggio", 92, new int[]{1}),
        new ImageTintHolder("nocturne", 60, new int[]{1, 49}),
        new ImageTintHolder("ostinato", 100, new int[]{1}),
        new ImageTintHolder("continuo", 90, new int[]{1, 49}),
        new ImageTintHolder("pavane", 72, new int[]{1, 49}),
        new ImageTintHolder("siciliana", 84, new int[]{1, 49}),
        new ImageTintHolder("barcarolle", 84, new int[]{1, 49}),
        new ImageTintHolder("gavotte", 104, new int[]{1}),
        new ImageTintHolder("sarabande", 66, new int[]{1, 49}),
        new ImageTintHolder("chorale", 72, new int[]{1, 17, 53}),
        new ImageTintHolder("oompah", 112, new int[]{4}),
        new ImageTintHolder("pizzicato", 104, new int[]{46}),
        new ImageTintHolder("lullaby68", 72, new int[]{1, 54}),
        new ImageTintHolder("house", 124, new int[]{5, 89}),
        new ImageTintHolder("deephouse", 120, new int[]{5, 89}),
        new ImageTintHolder("techno", 130, new int[]{82, 89}),
        new ImageTintHolder("trance", 138, new int[]{82, 91}),
        new ImageTintHolder("edm", 128, new int[]{82, 91}),
        new ImageTintHolder("garage", 132, new int[]{5}),
        new ImageTintHolder("lofi", 80, new int[]{5}),
        new ImageTintHolder("trap", 140, new int[]{5}),
        new ImageTintHolder("dnb", 174, new int[]{82}),
        new ImageTintHolder("dubstep", 140, new int[]{82}),
        new ImageTintHolder("reggaeton", 94, new int[]{2, 82}),
        new ImageTintHolder("amapiano", 112, new int[]{5}),
        new ImageTintHolder("synthpop", 118, new int[]{6, 82, 90}),
        new ImageTintHolder("synthwave", 100, new int[]{6, 82, 90}),
        new ImageTintHolder("chillout", 90, new int[]{5, 89}),
        new ImageTintHolder("ambient", 70, new int[]{89, 92, 54}),
        new ImageTintHolder("chiptune", 150, new int[]{81}),
        new ImageTintHolder("fingerpicking", 96, new int[]{1, 28}),
        new ImageTintHolder("campfire", 104, new int[]{2}),
        new ImageTintHolder("ukulele", 112, new int[]{2}),
        new ImageTintHolder("children", 108, new int[]{2}),
        new ImageTintHolder("lullaby", 66, new int[]{1, 54}),
        new ImageTintHolder("musicbox", 90, new int[]{1}),
        new ImageTintHolder("holiday", 116, new int[]{1, 57}),
        new ImageTintHolder("hymn", 80, new int[]{1, 17, 53}),
        new ImageTintHolder("doowop", 76, new int[]{1, 54}),
        new ImageTintHolder("western", 110, new int[]{4}),
        new ImageTintHolder("circus", 160, new int[]{4, 57}),
        new ImageTintHolder("epic", 90, new int[]{1, 49, 57}),
        new ImageTintHolder("anthem", 100, new int[]{2, 49})
    };

    // ── Style group names (29 groups) ──
    public static final String[] STYLE_GROUPS = {
        "rock", "popsongs", "groove", "swing", "early", "mellow", "cuba", "brazil",
        "south", "mexico", "ballroom", "country", "celtic", "historic", "vietnam", "africa",
        "caribbean", "europe", "asia", "americas", "keyboard", "dances", "ensemble",
        "club", "beats", "synth", "guitar", "family", "themes"
    };

    // ── Instrument table (29 entries) ──
    public static final Instrument[] INSTRUMENT_ORDER = {
        Instrument.ELECTRIC_PIANO,
        Instrument.ELECTRIC_PIANO,
        Instrument.ELECTRIC_PIANO,
        Instrument.VIBRAPHONE,
        Instrument.VIBRAPHONE,
        Instrument.VIBRAPHONE,
        Instrument.MARIMBA,
        Instrument.VIBRAPHONE,
        Instrument.HARP,
        Instrument.HARP,
        Instrument.HARP,
        Instrument.DULCIMER,
        Instrument.HARP,
        Instrument.HARPSICHORD,
        Instrument.HARP,
        Instrument.KALIMBA,
        Instrument.STEEL_DRUMS,
        Instrument.DULCIMER,
        Instrument.KOTO,
        Instrument.HARP,
        Instrument.HARP,
        Instrument.HARPSICHORD,
        Instrument.HARP,
        Instrument.SYNTH_LEAD,
        Instrument.ELECTRIC_PIANO,
        Instrument.SYNTH_LEAD,
        Instrument.HARP,
        Instrument.CELESTA,
        Instrument.GLOCKENSPIEL
    };

    // ── Per-style instrument overrides (12 entries) ──
    public static final HashMap INSTRUMENT_OVERRIDES = new HashMap();
    static {
        // Keys are style names compared with String.equals, so each key must spell a STYLES name
        // exactly, including letter case. A name with no key makes get return null. Because the
        // map is raw, a reader has to cast the Object that get returns back to Instrument. put
        // replaces any earlier value under the same key, so if a key were repeated in this block,
        // only its last line would count.
        INSTRUMENT_OVERRIDES.put("lofi",         Instrument.ELECTRIC_PIANO);
        // chillout gets the same value as lofi through its own key. The map has no fallback by
        // group or genre, so every style that should share a value needs its own put line.
        INSTRUMENT_OVERRIDES.put("chillout",     Instrument.ELECTRIC_PIANO);
        // ambient has flags 3, so bit 0 is set, hasDrumKit reports false and getDrumPattern
        // returns null for it. This entry only chooses an Instrument and has no effect on the drum
        // side.
        INSTRUMENT_OVERRIDES.put("ambient",      Instrument.CELESTA);
        // musicbox is one of three keys set to MUSIC_BOX here. The other two are the lullaby rows
        // that follow.
        INSTRUMENT_OVERRIDES.put("musicbox",     Instrument.MUSIC_BOX);
        // lullaby is a STYLES row with triple-meter patterns only. lullaby68 below is a separate
        // row with compound patterns only. Lookups use the exact name, so both names need a key to
        // get the same value.
        INSTRUMENT_OVERRIDES.put("lullaby",      Instrument.MUSIC_BOX);
        // lullaby68 is in the "ensemble" group, while lullaby is in "family". Their group-level
        // settings can therefore differ, but this map gives both the same instrument.
        INSTRUMENT_OVERRIDES.put("lullaby68",    Instrument.MUSIC_BOX);
        // bossa is the only "brazil"-group style with a key in this map, so samba and baiao get no
        // override. bossa also has a row in GENRE_FAMILIES and uses the "bossa" drum row.
        INSTRUMENT_OVERRIDES.put("bossa",        Instrument.VIBRAPHONE);
        // smoothjazz and gospel, on the next line, are both in the "mellow" group and both have
        // flags 2, which leaves bit 0 clear and so keeps their drum kit.
        INSTRUMENT_OVERRIDES.put("smoothjazz",   Instrument.ELECTRIC_PIANO);
        // gospel gets the same value as smoothjazz and lofi. A lookup by any other mellow style,
        // such as jazzballad, finds no key and returns null.
        INSTRUMENT_OVERRIDES.put("gospel",       Instrument.ELECTRIC_PIANO);
        // hawaiian also has its own row in GENRE_FAMILIES, so both its genre settings and its
        // instrument come from entries specific to that style rather than from its group.
        INSTRUMENT_OVERRIDES.put("hawaiian",     Instrument.HARP);
        // epic has flags 2 and uses the "epic" drum row, so it keeps drums while its instrument is
        // set here.
        INSTRUMENT_OVERRIDES.put("epic",         Instrument.HARP);
        // chiptune is in the "synth" group and borrows the "techno" drum row. It is the only style
        // in this map set to SYNTH_LEAD.
        INSTRUMENT_OVERRIDES.put("chiptune",     Instrument.SYNTH_LEAD);
    }

    // ── Swing styles ──
    public static final HashSet SWING_STYLES = new HashSet(Arrays.asList(
        "swing", "bebop", "cooljazz", "manouche", "bigband", "dixieland",
        "boogie", "jumpblues", "shuffle",
        "jazzwaltz", "lounge", "slowblues", "stride"
    ));

    // ── Dance styles ──
    public static final HashSet DANCE_STYLES = new HashSet(Arrays.asList(
        "disco", "funk", "poprock16", "hardrock", "house", "deephouse",
        "techno", "trance", "edm", "garage", "trap", "dnb", "dubstep",
        "reggaeton", "amapiano", "synthpop", "synthwave", "chiptune", "samba", "soca"
    ));

    // ── Helper: Look up genre family by name ──
    public static GenreDef findGenre(String name) {
        // First pass: a linear scan of GENRE_FAMILIES in table order, where the first row whose
        // name equals the argument wins. For example, "rock" matches the first row and returns at
        // once. "ballad" has no row here and drops to the genre fallback below. If a name appeared
        // twice, later rows would never be reached.
        for (int i = 0; i < GENRE_FAMILIES.length; i++) {
            // The row name is cast to String before equals, so every row must hold a String name.
            // A null argument never matches, because String.equals(null) returns false, and the
            // search then continues to the fallback.
            if (((String) GENRE_FAMILIES[i].name).equals(name)) {
                // Returns the table's own element from the array, so every caller asking for the
                // same name gets the same object.
                return GENRE_FAMILIES[i];
            }
        }
        // Fallback: look up the style's genre and return its entry
        StyleDef s = findStyle(name);
        // Second pass: the style's genreIndex picks a row of GENRE_DEFAULTS, and an unknown or
        // null name gives -1. Example: "bebop" has no GENRE_FAMILIES row, its STYLES row has genre
        // 1, so the jazz entry is returned.
        int gi = s != null ? s.genreIndex : -1;
        // Any index outside 0..7, including the -1 for unknown names, becomes 0. The method
        // therefore never returns null, and an unknown name such as "xyz" gets the pop row. The
        // bound 8 equals the row count of GENRES and GENRE_DEFAULTS, so adding a genre means
        // changing all three together.
        if (gi < 0 || gi >= 8) gi = 0;
        // GENRE_DEFAULTS is indexed in the same order as GENRES. genreIndex 5 gives the
        // "classical" row, and 6 gives "electronic".
        return GENRE_DEFAULTS[gi];
    }

    // ── Helper: Get style pattern string ──
    // level: meter type 0=duple, 1=triple, 2=compound (see classifyMeter)
    public static String getStylePattern(int level, int barIndex, String styleName) {
        // A null or unknown style name leaves s null. Every level then ends with the null return
        // at the bottom.
        StyleDef s = findStyle(styleName);
        // arr stays null for any level other than 0, 1 or 2. That includes meter code 3 from
        // classifyMeter, so a bar in 5/4 or 7/8 gets no style pattern from this method.
        String[] arr = null;
        // Only a found style row is inspected; an unknown name skips straight to the null check
        // below.
        if (s != null) {
            // The level chooses the style-side array for a meter: 0 reads styleLow, 1 reads
            // styleMid, 2 reads styleHigh. A style built with null for a meter, such as "waltz" in
            // duple or "rock68" in anything but compound, leaves arr null here.
            if (level == 0) arr = s.styleLow;
            else if (level == 1) arr = s.styleMid;
            else if (level == 2) arr = s.styleHigh;
        }
        // A null array can come from an unknown style, an unsupported level, or a meter the style
        // does not cover. In every one of these cases the method skips straight to returning null.
        if (arr != null) {
            // barIndex is clamped into 0..2, so out-of-range values never throw: -1 reads entry 0
            // and 7 reads entry 2. The clamp depends on each pattern array holding three strings,
            // which every row in STYLES does.
            int idx = Math.max(0, Math.min(2, barIndex));
            // The returned string is one bar of steps. Duple rows in STYLES use 16 characters;
            // triple and compound rows use 12. For example, "rock" at level 0 with barIndex 1
            // returns the middle of its three duple entries.
            return arr[idx];
        }
        // null is the only failure result, so a caller cannot tell an unknown style from a meter
        // the style lacks or an out-of-range level.
        return null;
    }

    // ── Helper: Get drum pattern string ──
    public static String getDrumPattern(int level, int barIndex, String styleName) {
        // The drum part is found indirectly. The style row names a DRUM_PATTERNS row through
        // drumStyle, and that row supplies the strings. An unknown style leaves s null and falls
        // to the final null return.
        StyleDef s = findStyle(styleName);
        // Flag bit 0 set: style has no drums
        if (s != null && (s.flags & 1) != 0) return null;
        // This point is reached only for known styles whose flags have bit 0 clear. flags 2, as on
        // "rnbslow", still has drums. flags 1 and 3 both have bit 0 set and were turned away on
        // the line above.
        if (s != null) {
            // A linear scan by name: the first DRUM_PATTERNS row whose name equals drumStyle is
            // used. A drumStyle that names no row lets the loop finish and return null.
            for (int i = 0; i < DRUM_PATTERNS.length; i++) {
                // Names are cast to String and compared case-sensitively. Several styles can point
                // to one row: "rnbslow" and "lofi" both name "hiphop", so they receive the same
                // drum strings.
                if (((String) DRUM_PATTERNS[i].name).equals(s.drumStyle)) {
                    // arr stays null for levels outside 0..2. Even a matched row gives no drum
                    // pattern for meter code 3.
                    String[] arr = null;
                    // Levels map in order to the row's three sets: 0 to levelOne, 1 to levelTwo, 2
                    // to levelThree. The cast to String[] throws ClassCastException if a row ever
                    // stores another array type in these fields.
                    if (level == 0) arr = (String[]) DRUM_PATTERNS[i].levelOne;
                    else if (level == 1) arr = (String[]) DRUM_PATTERNS[i].levelTwo;
                    else if (level == 2) arr = (String[]) DRUM_PATTERNS[i].levelThree;
                    // Many drum rows fill only some meters. "waltz" has only a triple set, and
                    // "compound" has only a compound set. A null set for the requested meter gives
                    // null, even though hasDrumKit reports true for the style.
                    if (arr != null) {
                        // This is the same 0..2 clamp as in getStylePattern, so a given barIndex
                        // selects the same intensity entry on both the drum side and the style
                        // side. For example, 5 reads entry 2 on both.
                        int idx = Math.max(0, Math.min(2, barIndex));
                        // Each string is one bar split into lanes by '|', and lane counts vary
                        // between rows and even between entries. The "trap" row has four lanes in
                        // its first two entries and five in the third. A reader therefore has to
                        // split on '|' rather than expect three lanes.
                        return arr[idx];
                    }
                    // The method returns as soon as the named row is found, even when that row's
                    // set for this meter is null. The loop never looks further for another row
                    // with the same name.
                    return null;
                }
            }
        }
        // Also reached for an unknown style and for a drumStyle that names no DRUM_PATTERNS row.
        // Together with the early returns, null covers every case with no drums.
        return null;
    }

    // ── Helper: Classify time signature to a meter type ──
    public static int classifyMeter(Duration ts) {
        // A missing time signature is classed as duple (0), the same as 4/4. The pattern methods
        // then read their duple arrays.
        if (ts == null) return 0;
        // numerator and denominator are read as given, without reducing the fraction. So 2/4 gives
        // 0, while 4/8 fails every test (4 is not a multiple of 3, and the denominator is neither
        // 2 nor 4) and gives 3.
        int num = ts.numerator;
        // Worked traces: 6/8 and 12/8 give 2. 3/8 fails num >= 6 and gives 1 at the triple test.
        // 6/4 passes no test and gives 3. 2/8 gives 3 because duple accepts only denominators 2
        // and 4. The result 3 gives null from both pattern getters but true from hasVariant.
        int den = ts.denominator;
        // Compound: /8 with num>=6 divisible by 3, e.g. 6/8, 9/8, 12/8
        if (den == 8 && num % 3 == 0 && num >= 6) return 2;
        // Triple: 3/4, 3/8, 3/2
        if (num == 3) return 1;
        // Duple: 2/2, 2/4, 4/2, 4/4
        if ((num == 2 || num == 4) && (den == 2 || den == 4)) return 0;
        // Fallback: other meters (5, 7, 11, etc.)
        return 3;
    }

    // ── Helper: Get the style's category (style group name) ──
    public static String getCategory(String styleName) {
        // Looks up the style row and returns its group name; for example, "salsa" gives "cuba" and
        // "lofi" gives "beats".
        StyleDef s = findStyle(styleName);
        // Returns the category String held by the row; callers get the row's own reference.
        if (s != null) return s.category;
        // Unknown or null names give null here, not an empty string, so callers have to check
        // before using the result.
        return null;
    }

    // ── Helper: Check if style has drum kit ──
    public static boolean hasDrumKit(String styleName) {
        // A name with no STYLES row, null included, leads to false without throwing.
        StyleDef s = findStyle(styleName);
        // Only bit 0 of flags is tested: flags 0 and 2 mean a kit, 1 and 3 mean none. This matches
        // the early null in getDrumPattern. true does not promise a pattern, though, because the
        // drum row may lack a set for the current meter, as "waltz" does for duple.
        return s != null && (s.flags & 1) == 0;
    }

    // ── Helper: Find style entry by name ──
    public static StyleDef findStyle(String name) {
        // A null name is answered before the loop, so equals is never called on a null argument.
        // Every helper here that takes a style name, except getPreferredProgram, gets this null
        // handling through this method.
        if (name == null) return null;
        // A linear scan in table order, costing up to one comparison per style row on each call.
        // findGenre reaches it only after its own scan of GENRE_FAMILIES fails.
        for (int i = 0; i < STYLES.length; i++) {
            // The comparison is exact and case-sensitive, so "Rock" finds nothing. If two rows
            // ever shared a name, the first would always be returned and the second could never be
            // reached.
            if (STYLES[i].name.equals(name)) return STYLES[i];
        }
        // No row matched. Callers read null as an unknown style.
        return null;
    }

    // ── Helper: Check if a style has patterns for the given meter type ──
    // Meter type 3 always counts as available
    public static boolean hasVariant(int level, String styleName) {
        // Checks whether the style row carries patterns for a meter, so a caller can ask before
        // requesting them. An unknown name leaves s null.
        StyleDef s = findStyle(styleName);
        // Unknown or null styles return false for every level, including 3.
        if (s != null) {
            // Meter code 3 is accepted without looking at any array, even though getStylePattern
            // and getDrumPattern return null for level 3.
            if (level == 3) return true;
            // arr stays null for levels other than 0..3, such as -1 or 4, so those report false.
            String[] arr = null;
            // Unlike getStylePattern, this tests the drum-side arrays drumLow, drumMid and
            // drumHigh. A style built with null for a meter reports false there: "rock68" is false
            // for duple and triple and true for compound.
            if (level == 0) arr = s.drumLow;
            else if (level == 1) arr = s.drumMid;
            else if (level == 2) arr = s.drumHigh;
            // Both the array and its first entry must be non-null. Entries 1 and 2, which the
            // getters reach when barIndex is clamped to 1 or 2, are not checked here.
            return arr != null && arr[0] != null;
        }
        // Reached only for an unknown or null style name.
        return false;
    }

    // ── Helper: Get preferred program for an instrument in the given style ──
    // Returns 0 when nothing matches or the match is the instrument's first program
    public static int getPreferredProgram(Instrument track, String culture) {
        // Find song template matching the style name
        ImageTintHolder tmpl = null;
        // A null style name skips the search, leaving tmpl null and the result 0.
        if (culture != null) {
            // A linear scan of SONG_TEMPLATES in table order. Template names follow the STYLES
            // names, so the same string that selects a style selects its template.
            for (int i = 0; i < SONG_TEMPLATES.length; i++) {
                // owner is cast to String and compared exactly and case-sensitively. For example,
                // "bossa" finds the row with tempo 130 and the program list 1, 5, 27.
                if (((String) SONG_TEMPLATES[i].owner).equals(culture)) {
                    // The first matching template is kept; every other row is ignored from here
                    // on.
                    tmpl = SONG_TEMPLATES[i];
                    // break ends the scan at the first match, so if an owner name were repeated,
                    // the later row would never be used.
                    break;
                }
            }
        }
        // Both a missing template and a null track give 0. The track check follows the search, so
        // a null track still costs the scan but never reaches getVariantPrograms.
        if (tmpl == null || track == null) return 0;
        // Look up instrument variants for this track
        List variants = InstrumentTables.getVariantPrograms(track);
        // extra holds the template's program numbers, cast to int[]. Their order is the order of
        // preference, best first.
        int[] programs = (int[]) tmpl.extra;
        // First template program that the instrument supports
        for (int ii = 0; ii < programs.length; ii++) {
            // Candidates are taken strictly in template order, and only the first one the
            // instrument supports is ever returned.
            int prog = programs[ii];
            // prog is boxed to Integer so that contains compares it with Integer.equals against
            // the list's elements. The first template program found in the list decides the
            // result, and later programs are not tried.
            if (variants.contains(Integer.valueOf(prog))) {
                // get(0) runs only after contains has succeeded, so the list has at least one
                // element here. Its first element is the instrument's base program for the
                // comparison below.
                int pd = ((Integer) variants.get(0)).intValue();
                // Matching that base program gives 0, the same value as no match. Example:
                // template "rock" lists 2, 19, 30. With variants [19, 2], program 2 matches and 2
                // is returned. With [2, 19], program 2 equals the first element and 0 is returned.
                return (prog == pd) ? 0 : prog;
            }
        }
        // No program in the template appears in the instrument's list; for example, "chiptune"
        // offers only 81.
        return 0;
    }
}
