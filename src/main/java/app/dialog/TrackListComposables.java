/*
 * Holds color constants and a composable function that draws the track list and handles its
 * pointer gestures. DrawTrackList builds a dirty mask recording which parameters changed. It then
 * either calls composer.L and nothing else, or reads slots in a fixed order: state, HashMap, scope
 * and a one-element array. After that comes a gesture handler and a draw block, each rebuilt only
 * when its inputs change. At the end it stores a TrackListLambda that can run the function again
 * with the same arguments.
 */
package app.dialog;

import androidx.compose.ui.input.pointer.SuspendPointerInputElement;

import ic.e1_2;

import java.util.HashMap;
import java.util.List;

import n0.l1_2;
import n0.r0_2;

// Colors of the track list and the track list composable.
public abstract class TrackListComposables {
    public static final long   colorPrimary  = g1.n_2.d(4278241450L);
    public static final long   colorSecondary = g1.n_2.d(4287273381L);
    public static final long   colorTertiary  = g1.n_2.d(4279773236L);
    public static final long   colorSurface  = g1.n_2.d(4283062368L);
    public static final long   colorOutline  = g1.n_2.d(4292140258L);
    public static final long   colorError    = g1.n_2.d(4278220393L);
    /**
     * Built from the same value as colorTertiary, passed through g1.r_2.b with 0.6F.
     */
    public static final long   colorDisabled = g1.r_2.b(g1.n_2.d(4279773236L), 0.6F);

    public static final void DrawTrackList(int instrument, List lines, int color, boolean drawFretboard, zb.e_2 dragAction, zb.a_2 longPressAction, zb.a_2 onDrop, n0.p_2 composer, int changed) {
        composer.S(-742164828);
        // per parameter: the higher bit when it differs from the last composition
        int dirty = changed | (composer.d(instrument) ? 4 : 2) | (composer.h(lines) ? 32 : 16)
                | (composer.d(color) ? 256 : 128) | (composer.g(drawFretboard) ? 2048 : 1024)
                | (composer.h(dragAction) ? 16384 : 8192) | (composer.h(longPressAction) ? 131072 : 65536)
                | (composer.h(onDrop) ? 1048576 : 524288);
        // With changed = 0 and no parameter differing, dirty = 599186 and the test matches. If
        // instrument differs, bit 4 replaces bit 2, the masked value becomes 599184, and the else
        // branch runs.
        if ((599187 & dirty) == 599186 && composer.x()) {
            composer.L();
        } else {
            // Each slot that reads back as the sentinel empty gets a fresh object, which is passed
            // to composer.Z. The reads must keep this order.
            Object stateSlot = composer.G();
            r0_2 empty = n0.l_2.a;
            if (stateSlot == empty) {
                stateSlot = new x0.u_2();
                composer.Z(stateSlot);
            }
            x0.u_2 state = (x0.u_2) stateSlot;
            Object mapSlot = composer.G();
            if (mapSlot == empty) {
                mapSlot = new HashMap<>();
                composer.Z(mapSlot);
            }
            HashMap map = (HashMap) mapSlot;
            Object scopeSlot = composer.G();
            if (scopeSlot == empty) {
                nc.c_2 newScope = n0.d_2.w(composer);
                n0.x_2 scopeHolder = new n0.x_2(newScope);
                composer.Z(scopeHolder);
                scopeSlot = scopeHolder;
            }
            nc.c_2 scope = ((n0.x_2) scopeSlot).a;
            Object jobSlot = composer.G();
            if (jobSlot == empty) {
                jobSlot = new e1_2[1];
                composer.Z(jobSlot);
            }
            e1_2[] jobs = (e1_2[]) jobSlot;
            g2.h0 measurer = vc.b_2.O(composer);
            z0.q_2 fill = androidx.compose.foundation.layout.c_2.c;
            Integer instrumentKey = instrument;
            Boolean fretboardKey = drawFretboard;
            int instrumentBits = dirty & 0xe;
            int fretboardBits = dirty & 0x1c00;
            // The non-short-circuit | makes every composer.h call run each time in the same order,
            // whatever the earlier terms are.
            boolean handlerChanged = instrumentBits == 4 | fretboardBits == 2048 | composer.h(jobs)
                    | (dirty & 0xe000) == 16384 | composer.h(scope) | (0x70000 & dirty) == 131072
                    | composer.h(map) | (0x380000 & dirty) == 1048576;
            Object handler = composer.G();
            if (handlerChanged || handler == empty) {
                handler = new TrackListPointerHandler(map, scope, onDrop, instrument, drawFretboard, jobs, state, dragAction, longPressAction, null);
                composer.Z(handler);
            }
            zb.e_2 gestureHandler = (zb.e_2) handler;
            // instrument and drawFretboard are boxed to act as the keys of the pointer-input
            // element.
            z0.q_2 modifier = fill.e(new SuspendPointerInputElement(instrumentKey, fretboardKey, gestureHandler, 4));
            // This depends on fretboard, instrument, lines, measurer and color, but not on the
            // gesture callbacks.
            boolean drawChanged = fretboardBits == 2048 | instrumentBits == 4 | composer.h(lines)
                    | composer.f(measurer) | (dirty & 0x380) == 256;
            Object drawBlock = composer.G();
            if (drawChanged || drawBlock == empty) {
                drawBlock = new TrackListDrawBlock(instrument, drawFretboard, lines, measurer, state, color);
                composer.Z(drawBlock);
            }
            za.a_2.a(0, composer, modifier, (zb.c_2) drawBlock);
        }
        l1_2 scopeHolder = composer.r();
        if (scopeHolder != null) {
            // The stored lambda keeps every argument except changed.
            scopeHolder.d = new TrackListLambda(instrument, lines, color, drawFretboard, dragAction, longPressAction, onDrop, changed);
        }
    }
}
