/*
 * Bridges GeckoView choice prompts to a NativeChoiceDialog. show() wraps each prompt in a
 * Selection that is both the prompt's instance delegate and the dialog's completion callback. It
 * converts the Gecko choice type and the nested choices into dialog modes and items, and returns a
 * GeckoResult that the Selection settles once. Gecko-side dismissals close the dialog, Gecko-side
 * updates swap in the replacement prompt and refresh the dialog, and dialog results confirm or
 * dismiss the current prompt.
 */
package com.evneza.app;

import android.app.Activity;

import com.evneza.app.NativeChoiceDialog.Item;
import com.evneza.app.NativeChoiceDialog.Mode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.BasePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptInstanceDelegate;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;

final class GeckoChoicePrompts {
    private final NativeChoiceDialog dialog;

    GeckoChoicePrompts(Activity activity, BooleanSupplier dark) {
        dialog = new NativeChoiceDialog(activity, dark);
    }

    GeckoResult<PromptResponse> show(ChoicePrompt prompt) {
        Selection selection = new Selection(prompt);
        dialog.show(
                prompt.title,
                prompt.message,
                mode(prompt.type),
                items(prompt.choices),
                selection
        );
        // The result stays pending until the dialog calls complete or failed on the selection.
        return selection.result;
    }

    void dismiss() {
        dialog.dismiss();
    }

    /**
     * Maps the three Gecko choice types one to one; any other value throws while the arguments are
     * evaluated, so the dialog is never shown.
     */
    private static Mode mode(int type) {
        switch (type) {
            case ChoicePrompt.Type.MENU:
                return Mode.MENU;
            case ChoicePrompt.Type.SINGLE:
                return Mode.SINGLE;
            case ChoicePrompt.Type.MULTIPLE:
                return Mode.MULTIPLE;
            default:
                throw new IllegalArgumentException(
                        "Unsupported Gecko choice type: " + type
                );
        }
    }

    /**
     * Converts recursively, so a group's children keep their nesting; a null child array stays
     * null rather than becoming an empty list.
     */
    private static List<Item> items(ChoicePrompt.Choice[] choices) {
        List<Item> result = new ArrayList<>();
        for (ChoicePrompt.Choice choice : choices) {
            result.add(new Item(
                    choice.id,
                    choice.label,
                    choice.disabled,
                    choice.selected,
                    choice.separator,
                    choice.items == null ? null : items(choice.items)
            ));
        }
        return result;
    }

    /**
     * One per shown prompt; the completed flag lets the first of complete or failed win and turns
     * every later call, including Gecko updates, into a no-op.
     */
    private final class Selection
            implements PromptInstanceDelegate, NativeChoiceDialog.Completion {
        private ChoicePrompt prompt;
        final GeckoResult<PromptResponse> result = new GeckoResult<>();
        private boolean completed;

        Selection(ChoicePrompt prompt) {
            this.prompt = prompt;
            prompt.setDelegate(this);
        }

        @Override
        public void complete(String[] selectedIds) {
            if (completed) {
                return;
            }
            completed = true;
            // Detached before responding so later Gecko dismiss or update callbacks no longer
            // reach this selection.
            prompt.setDelegate(null);
            // A null id array means the user cancelled, so the prompt is dismissed instead of
            // confirmed.
            result.complete(selectedIds == null
                    ? prompt.dismiss()
                    : prompt.confirm(selectedIds));
        }

        @Override
        public void failed(Exception failure) {
            if (completed) {
                return;
            }
            completed = true;
            prompt.setDelegate(null);
            // The prompt is still dismissed so Gecko is not left waiting, while the result carries
            // the failure instead of the dismiss response.
            prompt.dismiss();
            result.completeExceptionally(failure);
        }

        @Override
        public void onPromptDismiss(BasePrompt ignored) {
            // Gecko dismissed the prompt first, so only the dialog is closed here; the result is
            // not settled in this method.
            if (!completed) {
                dialog.dismiss();
            }
        }

        @Override
        public void onPromptUpdate(BasePrompt replacement) {
            if (completed) {
                return;
            }
            // The old prompt is detached and the replacement attached so later callbacks and the
            // final response go to the new prompt.
            prompt.setDelegate(null);
            prompt = (ChoicePrompt) replacement;
            prompt.setDelegate(this);
            dialog.update(
                    prompt.title,
                    prompt.message,
                    mode(prompt.type),
                    items(prompt.choices)
            );
        }
    }
}
