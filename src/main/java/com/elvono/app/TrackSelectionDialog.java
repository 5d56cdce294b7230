/*
 * Shows a quality picker for the player's video tracks by wrapping the player UI library's
 * TrackSelectionDialogBuilder in a DialogFragment, and the builder applies the chosen track to the
 * given DefaultTrackSelector. Callers can first ask willHaveContent and then build the fragment
 * with createForTrackSelector. Both use findVideoRenderer, which returns the first video renderer
 * that has at least one track group. The factory fills the fields before the fragment is shown,
 * because onCreateDialog reads them when the dialog is built. Dismissal goes to the superclass
 * first and is then passed to the caller's listener.
 */
package com.elvono.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;

/**
 * The quality list: the tracks of the video renderer, built by exoplayer-ui's
 * TrackSelectionDialogBuilder, which applies the choice to the track selector.
 */
public final class TrackSelectionDialog extends DialogFragment {

    private DefaultTrackSelector trackSelector;
    private int rendererIndex;
    private DialogInterface.OnDismissListener onDismissListener;

    /** True when the current tracks hold a video renderer with tracks to choose from. */
    public static boolean willHaveContent(DefaultTrackSelector trackSelector) {
        return findVideoRenderer(trackSelector.getCurrentMappedTrackInfo()) != C.INDEX_UNSET;
    }

    public static TrackSelectionDialog createForTrackSelector(
            DefaultTrackSelector trackSelector, DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.trackSelector = trackSelector;
        // Holds C.INDEX_UNSET when no video renderer has tracks, which is why callers check
        // willHaveContent first.
        dialog.rendererIndex = findVideoRenderer(trackSelector.getCurrentMappedTrackInfo());
        dialog.onDismissListener = onDismissListener;
        return dialog;
    }

    /**
     * A null MappedTrackInfo means no tracks are mapped yet, and it gives C.INDEX_UNSET just as a
     * list with no video renderer does. For example, renderers [video with 0 groups, video with 2
     * groups] give index 1.
     */
    private static int findVideoRenderer(@Nullable MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
        if (mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_VIDEO
                        && mappedTrackInfo.getTrackGroups(i).length > 0) {
                    return i;
                }
            }
        }
        return C.INDEX_UNSET;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new TrackSelectionDialogBuilder(
                requireContext(), getString(R.string.quality), trackSelector, rendererIndex).build();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the superclass has dismissed, so the listener sees the fragment already
        // dismissed.
        onDismissListener.onDismiss(dialog);
    }
}
