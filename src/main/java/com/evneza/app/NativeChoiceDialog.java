/*
 * Shows a themed platform AlertDialog for picking from a possibly nested list of items, as a plain
 * menu, a single choice or a multiple choice, and reports the chosen ids through a callback.
 * NativeChoiceDialog keeps at most one active Selection: show finishes any earlier prompt with
 * null before starting, and update rebuilds the dialog for the same callback. Choices flattens the
 * item tree depth-first into Rows, turns parents and separators into disabled headings, and
 * indents rows by depth. Each Selection reports at most once, guarded by its completed flag: ids,
 * null on cancel or dismissal, or failed when building throws.
 */
package com.evneza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

final class NativeChoiceDialog {
    /**
     * MENU and SINGLE finish on the first tap of an enabled row, SINGLE with radio rows; MULTIPLE
     * waits for OK and reports every checked non-heading row.
     */
    enum Mode {MENU, SINGLE, MULTIPLE}

    /**
     * complete receives null when the prompt is cancelled, dismissed, replaced by a later show, or
     * the activity is already finishing.
     */
    interface Completion {
        void complete(String[] selectedIds);

        void failed(Exception error);
    }

    static final class Item {
        final String id;
        final String label;
        final boolean disabled;
        final boolean selected;
        final boolean separator;
        /**
         * A non-null list, even an empty one, makes the item a heading that cannot be chosen.
         */
        final List<Item> children;

        Item(String id,
             String label,
             boolean disabled,
             boolean selected,
             boolean separator,
             List<Item> children) {
            this.id = id;
            this.label = label;
            this.disabled = disabled;
            this.selected = selected;
            this.separator = separator;
            this.children = children;
        }
    }

    private final Activity activity;
    private final BooleanSupplier dark;
    /**
     * Cleared when its Selection finishes or fails, so a later update throws instead of showing an
     * orphaned dialog.
     */
    private Selection active;

    NativeChoiceDialog(Activity activity, BooleanSupplier dark) {
        this.activity = activity;
        this.dark = dark;
    }

    void show(String title,
              String message,
              Mode mode,
              List<Item> items,
              Completion completion) {
        dismiss();
        // A finishing or destroyed activity cannot host a dialog, so the callback gets null at
        // once and nothing is kept active.
        if (activity.isFinishing() || activity.isDestroyed()) {
            completion.complete(null);
            return;
        }
        active = new Selection(completion);
        update(title, message, mode, items);
    }

    void update(String title, String message, Mode mode, List<Item> items) {
        Selection current = active;
        if (current == null) {
            throw new IllegalStateException("Choice prompt is no longer active");
        }
        // hide removes the listeners before dismissing, so tearing down the old dialog does not
        // call finish(null) and the callback stays open for the rebuilt one.
        current.hide();
        try {
            current.show(title, message, mode, items);
        } catch (RuntimeException error) {
            // A runtime error while building ends the prompt through failed rather than leaving it
            // active with no dialog.
            current.fail(error);
        }
    }

    void dismiss() {
        Selection current = active;
        if (current != null) {
            current.finish(null);
        }
    }

    private final class Selection {
        final Completion completion;
        /**
         * Set by the first of finish or fail; later calls from buttons, cancel or dismissal
         * listeners then do nothing.
         */
        boolean completed;
        AlertDialog dialog;

        Selection(Completion completion) {
            this.completion = completion;
        }

        void show(String title,
                  String message,
                  Mode mode,
                  List<Item> items) {
            boolean multiple = mode == Mode.MULTIPLE;
            AlertDialog.Builder builder = new AlertDialog.Builder(
                activity,
                dark.getAsBoolean()
                    ? android.R.style.Theme_Material_Dialog_Alert
                    : android.R.style.Theme_Material_Light_Dialog_Alert
            );
            if (title != null && !title.isEmpty()) builder.setTitle(title);
            if (message != null && !message.isEmpty()) {
                // The platform dialog shows a message in place of its list, so the message goes in
                // the title area above the choices.
                TextView heading = new TextView(builder.getContext());
                // With both title and message, the heading shows them as one block separated by a
                // blank line.
                heading.setText(title != null && !title.isEmpty() ? title + "\n\n" + message : message);
                int padding = Math.round(24 * builder.getContext().getResources().getDisplayMetrics().density);
                heading.setPadding(padding, padding, padding, 0);
                builder.setCustomTitle(heading);
            }
            Choices choices = new Choices(builder.getContext(), items, mode);
            // No click handler here; taps are handled by the list listener installed after the
            // dialog is shown.
            builder.setAdapter(choices, null);
            builder.setNegativeButton(
                android.R.string.cancel,
                (ignored, which) -> finish(null)
            );
            if (multiple) {
                builder.setPositiveButton(android.R.string.ok, (ignored, which) -> {
                    if (completed) return;
                    List<String> selected = new ArrayList<>();
                    // Read when OK is pressed, by which time dialog has been assigned below.
                    ListView list = dialog.getListView();
                    for (int index = 0; index < choices.getCount(); index++) {
                        Row row = choices.getItem(index);
                        // Adapter positions match list positions, so the checked index maps
                        // straight to its row; headings are skipped even if marked checked.
                        if (!row.heading && list.isItemChecked(index)) {
                            selected.add(row.item.id);
                        }
                    }
                    finish(selected.toArray(new String[0]));
                });
            }
            dialog = builder.create();
            dialog.setOnCancelListener(ignored -> finish(null));
            // Any way the dialog closes without a choice reports null, unless a choice was already
            // reported.
            dialog.setOnDismissListener(ignored -> finish(null));
            dialog.show();

            ListView list = dialog.getListView();
            list.setChoiceMode(
                multiple
                    ? ListView.CHOICE_MODE_MULTIPLE
                    : mode == Mode.SINGLE
                        ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE
            );
            // For rows heading, a (selected), b (selected), positions 1 and 2 are checked and the
            // list scrolls to position 1.
            int firstSelected = -1;
            for (int index = 0; index < choices.getCount(); index++) {
                Row row = choices.getItem(index);
                if (!row.heading && row.item.selected) {
                    list.setItemChecked(index, true);
                    if (firstSelected == -1) firstSelected = index;
                }
            }
            if (firstSelected >= 0) list.setSelection(firstSelected);
            list.setOnItemClickListener((parent, view, position, id) -> {
                // In MULTIPLE mode taps only toggle checks, and disabled rows, headings included,
                // never finish the prompt.
                if (completed || !choices.isEnabled(position) || multiple) return;
                finish(new String[]{choices.getItem(position).item.id});
            });
        }

        void finish(String[] selectedIds) {
            if (completed) return;
            completed = true;
            hide();
            // The identity check keeps a stale Selection from clearing a newer prompt that
            // replaced it.
            if (active == this) active = null;
            completion.complete(selectedIds);
        }

        void fail(Exception error) {
            if (completed) return;
            completed = true;
            hide();
            if (active == this) active = null;
            completion.failed(error);
        }

        void hide() {
            if (dialog == null) return;
            dialog.setOnCancelListener(null);
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            // Null marks that no dialog is showing, so a repeated hide is a no-op.
            dialog = null;
        }
    }

    private static final class Row {
        final Item item;
        final boolean heading;
        final boolean disabled;
        final int depth;

        Row(Item item, boolean ancestorDisabled, int depth) {
            this.item = item;
            heading = item.children != null || item.separator;
            // Disabled state is inherited, so every descendant of a disabled item is disabled too.
            disabled = ancestorDisabled || item.disabled || heading;
            this.depth = depth;
        }
    }

    private static final class Choices extends BaseAdapter {
        final Context context;
        final Mode mode;
        final List<Row> rows = new ArrayList<>();

        Choices(Context context, List<Item> items, Mode mode) {
            this.context = context;
            this.mode = mode;
            add(items, false, 0);
        }

        /**
         * Depth-first: each parent row precedes its children, so A with children B and C, then D,
         * gives rows A(0), B(1), C(1), D(0).
         */
        void add(List<Item> items, boolean disabled, int depth) {
            for (Item item : items) {
                rows.add(new Row(item, disabled, depth));
                if (item.children != null) {
                    add(item.children, disabled || item.disabled, depth + 1);
                }
            }
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Row getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled per row, which keeps headings and
            // disabled items from being clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !getItem(position).disabled;
        }

        @Override
        public int getViewTypeCount() {
            // Separate view types keep recycled heading views from being reused for choice rows
            // and the reverse.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).heading ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = getItem(position);
            int layout;
            // Headings and menu rows get a plain text layout with no check mark; other rows get
            // the platform radio or checkbox layout.
            if (row.heading || mode == Mode.MENU) {
                layout = android.R.layout.simple_list_item_1;
            } else {
                layout = mode == Mode.MULTIPLE
                    ? android.R.layout.select_dialog_multichoice
                    : android.R.layout.select_dialog_singlechoice;
            }
            // Any TextView is reused; the view type and the fixed mode guarantee it came from the
            // same layout.
            View view = convertView instanceof TextView
                ? convertView
                : LayoutInflater.from(context).inflate(
                layout,
                parent,
                false
            );
            TextView label = (TextView) view;
            // Separators render as blank bold rows.
            label.setText(row.item.separator ? "" : row.item.label);
            label.setEnabled(!row.disabled);
            label.setTypeface(null, row.heading ? Typeface.BOLD : Typeface.NORMAL);

            float density = context.getResources().getDisplayMetrics().density;
            // Start padding grows 16dp per level: depth 2 at density 2 gives (24 + 32) * 2 = 112
            // px, with a fixed 48 px at the end.
            int padding = Math.round((24 + row.depth * 16) * density);
            label.setPaddingRelative(
                padding,
                label.getPaddingTop(),
                Math.round(24 * density),
                label.getPaddingBottom()
            );
            // Only the choice layouts produce a CheckedTextView, so plain text rows skip the mark.
            if (label instanceof CheckedTextView) {
                ((CheckedTextView) label).setChecked(row.item.selected);
            }
            return label;
        }
    }
}
