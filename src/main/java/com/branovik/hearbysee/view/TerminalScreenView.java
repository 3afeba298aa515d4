/*
 * Shows a scrolling, chat-like list of message bubbles. One of these can be a live "wave" bubble
 * that displays audio levels and text appended to it. Public methods forward to an inner
 * BaseAdapter. The adapter owns a list of rows capped at 100 and a reference to the live bubble,
 * which it keeps as the last row. A record state gates audio: startRecording moves IDLE to
 * RECORDING, appendAudio feeds samples only while RECORDING, and stopRecording returns to IDLE,
 * then drops the live bubble (if it has no text) or freezes it as a text row before opening a new
 * one.
 */
package com.branovik.hearbysee.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.VectorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.branovik.hearbysee.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

public class TerminalScreenView extends ListView {

    /**
     * TEXT rows show only text. WAVE rows also show the microphone level view and use larger text.
     */
    private enum BubbleKind {
        TEXT,
        WAVE,
        PROCESSING
    }

    /**
     * Only RECORDING is tested: appendAudio ignores audio in any other state, and startRecording
     * acts only from IDLE.
     */
    private enum RecordState {
        IDLE,
        RECORDING,
        TRANSLATING
    }

    /**
     * getView scales textSize by 0.7 for text rows and by a further 0.6 for sub text. With 23, a
     * text row's main line is 16.1 and its sub line about 9.66.
     */
    private class BubbleStyle {

        /**
         * The foreground color of the bubble.
         */
        int textColor;

        /**
         * The background color of the bubble.
         */
        int backgroundColor;

        /**
         * The stroke color of the bubble.
         */
        int strokeColor;

        /**
         * An additional accent color of the bubble.
         */
        int accentColor;

        /**
         * The size of the text.
         */
        float textSize;

        public BubbleStyle(int textColor,
                           int backgroundColor,
                           int strokeColor,
                           int accentColor,
                           float textSize) {
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
            this.strokeColor = strokeColor;
            this.accentColor = accentColor;
            this.textSize = textSize;
        }
    }

    /**
     * Visual styles used for message bubbles.
     */
    private BubbleStyle[] bubbleStyles = {
            new BubbleStyle(0xFFF5EEEC, 0xFF21322E, 0xFF5F8F9D, 0xFF5F8F9D, 23),
            new BubbleStyle(0xFFFFFFFF, 0xFF2A1F1C, 0xFFBAE3D7, 0xFFBAE3D7, 23),
            new BubbleStyle(0xFFFFFF10, 0xFF021636, 0xFF046664, 0xFF046664, 23),
            new BubbleStyle(0xFFB0DF7F, 0xFF064C08, 0xFFC4DFA7, 0xFFB0DF7F, 23),
            new BubbleStyle(0xFFFFFF10, 0xFF021636, 0xFF046664, 0xFF046664, 23),
    };

    /**
     * One list row. text and subText are builders so streamed text can grow in place, and
     * pendingSamples buffers audio until getView has bound a microphone.
     */
    private class MessageItem {

        boolean incoming;

        int styleIndex;

        BubbleKind kind;

        Drawable icon;

        StringBuilder text = new StringBuilder();

        StringBuilder subText = new StringBuilder();

        MicrophoneView microphone; // used for WAVE, flush samples to MicrophoneView

        /**
         * Appended to and drained only inside synchronized blocks on itself. Samples wait here
         * until a MicrophoneView is bound.
         */
        final LinkedList<short[]> pendingSamples = new LinkedList<>();

        /**
         * Drains the queue through the overridden post, which runs inline when already on the main
         * thread. With no microphone bound yet, the queue is kept for a later flush.
         */
        void flushSamples() {
            TerminalScreenView.this.post(() -> {
                if (null != microphone) {
                    synchronized (pendingSamples) {
                        for (short[] samples : pendingSamples) {
                            microphone.onAudioLevel(samples, 0, samples.length);
                        }
                        pendingSamples.clear();
                    }
                }
            });
        }

        /**
         * Null or empty input leaves subText unchanged; unlike replaceSubText, this appends.
         */
        void appendSubText(String text) {
            if (!TextUtils.isEmpty(text)) {
                subText.append(text);
            }
        }

        /**
         * Queues and then flushes at once, so a row that already has a microphone shows each chunk
         * as it arrives.
         */
        void addSamples(short[] samples) {
            synchronized (pendingSamples) {
                pendingSamples.offer(samples);
            }

            flushSamples();
        }

        void appendText(String text) {
            if (!TextUtils.isEmpty(text)) {
                this.text.append(text);
            }
        }

        /**
         * The field is cleared first, so null or empty input leaves the sub text empty.
         */
        void replaceSubText(String text) {
            subText.setLength(0);
            if (!TextUtils.isEmpty(text)) {
                subText.append(text);
            }
        }

        void replaceText(String text) {
            this.text.setLength(0);
            if (!TextUtils.isEmpty(text)) {
                this.text.append(text);
            }
        }
    }

    /**
     * Holds all rows. getCount, getItem, getItemViewType and getView read items under its lock.
     */
    private class MessageAdapter extends BaseAdapter {

        /**
         * The clear() call starts with no rows and no live bubble. recordView is still null this
         * early, so no text fields are resized.
         */
        private MessageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            clear();
        }

        /**
         * Drops every row, including the live bubble, and calls resetSize on both text fields of
         * the dedicated last-row view.
         */
        public void clear() {
            synchronized (items) {
                currentBubble = null;

                items.clear();

                notifyDataSetChanged();

                if (null != recordView) {
                    GrowUpTextView text = recordView.findViewById(R.id.text);
                    text.resetSize();

                    GrowUpTextView subText = recordView.findViewById(R.id.sub_text);
                    subText.resetSize();
                }
            }
        }

        /**
         * Joins the non-empty parts with newlines; for example, subject "A", empty text and
         * sub_text "C" give "A\nC". If all three are empty, nothing is added.
         */
        public void addNotification(String subject, String text, String sub_text) {
            StringBuilder sb = new StringBuilder();
            if( !TextUtils.isEmpty(subject)){
                sb.append(subject);
            }
            if( !TextUtils.isEmpty(text)){
                if( sb.length() >0){
                    sb.append("\n");
                }
                sb.append(text);
            }
            if(!TextUtils.isEmpty(sub_text)){
                if( sb.length() >0){
                    sb.append("\n");
                }
                sb.append(sub_text);
            }
            if( sb.length() == 0)
                return;

            MessageItem item = new MessageItem();
            item.styleIndex=TerminalScreenView.this.getNotificationStyle();
            // The icon is tinted with the style's stroke color. Because the row is incoming,
            // getView shows it in the left icon slot.
            VectorDrawable drawable=(VectorDrawable) TerminalScreenView.this.getResources().getDrawable(R.drawable.ic_email_black_24dp,null);
            drawable.setTint(bubbleStyles[item.styleIndex].strokeColor);
            item.kind = BubbleKind.TEXT;
            item.replaceText(sb.toString());
            item.icon=drawable;
            item.incoming=true;
            addRow(item);
        }

        /**
         * Adds the row above the live bubble, if there is one: the live bubble is taken from the
         * tail and put back so it stays last. The list is capped at 100 rows, and the oldest row
         * is dropped first.
         */
        private void addRow(MessageItem item) {
            if( null != currentBubble){
                // Assumes the live bubble is the tail; startWave, restartWave and finishWave keep
                // it there by appending it last.
                items.pollLast();
                items.offer(item);
                items.offer(currentBubble);
            }
            else {
                items.offer(item);
            }

            if (items.size() > 100) {
                items.poll();
            }

            notifyDataSetChanged();

            TerminalScreenView.this.scrollToBottom();
        }

        /**
         * The new row is placed above any live bubble by addRow. replaceText and replaceSubText
         * treat null as empty.
         */
        public void addMessage(String text, String sub_text, boolean incoming) {
            MessageItem item = new MessageItem();
            item.styleIndex = incoming ? TerminalScreenView.this.getIncomingStyle() : TerminalScreenView.this.getOutgoingStyle();
            item.kind = BubbleKind.TEXT;
            item.replaceText(text);
            item.replaceSubText(sub_text);
            item.incoming = incoming;

            addRow(item);
        }

        /**
         * Incoming text is appended, so pieces build up, while outgoing text replaces the whole
         * field. For example, incoming "he" then "llo" shows "hello", but outgoing shows only
         * "llo". With no live bubble, the call does nothing.
         */
        public void appendText(String text, boolean incoming, boolean isSubText) {
            MessageItem item = currentBubble;
            if (null != item) {
                if (incoming) {
                    if (isSubText) {
                        item.appendSubText(text);
                    } else {
                        item.appendText(text);
                    }
                } else {
                    if (isSubText) {
                        item.replaceSubText(text);
                    } else {
                        item.replaceText(text);
                    }
                }

                notifyDataSetChanged();

                TerminalScreenView.this.scrollToBottom();
            }
        }

        /**
         * With no live bubble, creates a WAVE bubble at the tail. If one exists for the other
         * direction, it is restyled and flipped in place. The same direction leaves it untouched.
         */
        public void startWave(boolean incoming) {
            MessageItem item = currentBubble;
            if (null == item) {
                currentBubble = new MessageItem();
                currentBubble.styleIndex = incoming ? TerminalScreenView.this.getIncomingStyle() : TerminalScreenView.this.getOutgoingStyle();
                currentBubble.kind = BubbleKind.WAVE;
                currentBubble.incoming = incoming;

                items.offer(currentBubble);

                if (items.size() > 100) {
                    items.poll();
                }

                if (null != recordView) {
                    GrowUpTextView text = recordView.findViewById(R.id.text);
                    text.resetSize();

                    GrowUpTextView subText = recordView.findViewById(R.id.sub_text);
                    subText.resetSize();
                }

                notifyDataSetChanged();

                TerminalScreenView.this.scrollToBottom();
            } else if (item.incoming && !incoming || !item.incoming && incoming) {
                item.styleIndex = incoming ? TerminalScreenView.this.getIncomingStyle() : TerminalScreenView.this.getOutgoingStyle();
                item.kind = BubbleKind.WAVE;
                item.incoming = incoming;

                notifyDataSetChanged();
            }
        }

        /**
         * Keeps one 16-bit native-order sample in every SAMPLE_STEP, rounding the count up. For
         * example, length 1000 bytes is 500 samples, and step 4 gives (500+3)/4 = 125 samples,
         * read at offset+0, offset+8, … offset+992.
         */
        public void appendAudio(byte[] data, int offset, int length, int SAMPLE_STEP) {
            final MessageItem item = currentBubble;
            // Audio is ignored unless recording is on and a live bubble exists.
            if (RecordState.RECORDING == state && null != item) {
                ByteBuffer bb = ByteBuffer.wrap(data, offset, length);
                bb.order(ByteOrder.nativeOrder());

                int count = (length / 2 + SAMPLE_STEP - 1) / SAMPLE_STEP;
                final short[] samples = new short[count];
                for (int k = 0; k < count; k++) {
                    // position is absolute within data, which is why offset is added back.
                    bb.position(k * SAMPLE_STEP * 2 + offset);
                    samples[k] = bb.getShort();
                }

                // Samples are handed over on the main thread to whichever bubble is live at that
                // moment. That bubble may no longer be item if it was replaced in the meantime.
                TerminalScreenView.this.post(() -> {
                    MessageItem messageItem = currentBubble;
                    if (null != messageItem) {
                        messageItem.addSamples(samples);
                    }
                });
            }
        }

        /**
         * Leaves exactly one row: a new incoming live WAVE bubble.
         */
        public void restartWave() {
            synchronized (items) {
                // Empties the list and resets the last row's text sizes.
                clear();

                currentBubble = new MessageItem();
                // getIncomingStyle flips the shared toggle, so the style alternates from one
                // restart to the next.
                currentBubble.styleIndex = TerminalScreenView.this.getIncomingStyle();
                currentBubble.kind = BubbleKind.WAVE;
                currentBubble.incoming = true;

                items.offer(currentBubble);

                notifyDataSetChanged();

                TerminalScreenView.this.scrollToBottom();
            }
        }

        /**
         * Only non-empty sub_text is set. The row goes above any live bubble through addRow.
         */
        public void addMessageWithSubtext(String text, String sub_text, boolean incoming) {
            MessageItem item = new MessageItem();
            item.styleIndex = incoming ? TerminalScreenView.this.getIncomingStyle() : TerminalScreenView.this.getOutgoingStyle();
            item.kind = BubbleKind.TEXT;
            item.replaceText(text);
            if (!TextUtils.isEmpty(sub_text)) {
                item.replaceSubText(sub_text);
            }
            item.incoming = incoming;
            addRow(item);
        }

        /**
         * Closes the live bubble and, if there was one, opens a new WAVE bubble at the tail. A
         * bubble with no text is removed and its style and direction are reused. A bubble with
         * text stays as a TEXT row, and the new bubble gets a fresh style for the same direction.
         */
        public void finishWave() {
            MessageItem item = currentBubble;
            if (null != item) {
                boolean incoming = item.incoming;
                int styleIndex = item.styleIndex;

                if (TextUtils.isEmpty(item.text)) {
                    items.remove(currentBubble);

                    currentBubble = new MessageItem();
                } else {
                    currentBubble.kind = BubbleKind.TEXT;

                    currentBubble = new MessageItem();
                    // For incoming bubbles this advances the toggle, so consecutive incoming
                    // bubbles alternate between styles 1 and 0.
                    styleIndex = incoming ? TerminalScreenView.this.getIncomingStyle() : TerminalScreenView.this.getOutgoingStyle();
                }

                currentBubble.styleIndex = styleIndex;
                currentBubble.kind = BubbleKind.WAVE;
                currentBubble.incoming = incoming;

                items.offer(currentBubble);

                // Enforces the 100-row cap by dropping the oldest row from the head.
                if (items.size() > 100) {
                    items.poll();
                }

                if (null != recordView) {
                    GrowUpTextView text = recordView.findViewById(R.id.text);
                    text.resetSize();

                    GrowUpTextView subText = recordView.findViewById(R.id.sub_text);
                    subText.resetSize();
                }

                notifyDataSetChanged();

                TerminalScreenView.this.scrollToBottom();
            }
        }

        @Override
        public int getCount() {
            synchronized (items) {
                return items.size();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (items) {
                return items.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The last row gets type 1 and all others get 0, so the list never recycles the dedicated
         * recordView into another position. getViewTypeCount returns 2 to match.
         */
        @Override
        public int getItemViewType(int position) {
            synchronized (items) {
                return position == items.size() - 1 ? 1 : 0;
            }
        }

        /**
         * The last position always uses the single recordView, created lazily with
         * setKeepGrowUp(true) on both text fields. Other positions inflate a view or reuse a
         * recycled one. Every field is set again for the item because recycled views keep state
         * from earlier rows.
         */
        @SuppressLint("RtlHardcoded")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            synchronized (items) {
                MessageItem item = items.get(position);

                if (position == getCount() - 1) {
                    if (null == recordView) {
                        recordView = inflater.inflate(R.layout.one_record, parent, false);

                        GrowUpTextView text = recordView.findViewById(R.id.text);
                        text.setKeepGrowUp(true);

                        GrowUpTextView subText = recordView.findViewById(R.id.sub_text);
                        subText.setKeepGrowUp(true);
                    }

                    convertView = recordView;
                }

                if (null == convertView) {
                    convertView = inflater.inflate(R.layout.one_record, parent, false);
                }

                ImageView leftIcon = convertView.findViewById(R.id.left_icon);

                ImageView rightIcon = convertView.findViewById(R.id.right_icon);

                View container = convertView.findViewById(R.id.content_container);

                MicrophoneView microphone = convertView.findViewById(R.id.microphone);

                GrowUpTextView text = convertView.findViewById(R.id.text);

                GrowUpTextView subText = convertView.findViewById(R.id.sub_text);

                // Both icons are hidden first so a recycled view never shows a previous row's
                // icon.
                leftIcon.setVisibility(View.GONE);
                rightIcon.setVisibility(View.GONE);

                container.setBackground(createBubbleDrawable(bubbleStyles[item.styleIndex], item.incoming));

                // Incoming bubbles align left and outgoing ones align right. The params are
                // reassigned afterwards so the gravity change takes effect.
                if (item.incoming) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
                    lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                } else {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
                    lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                }
                container.setLayoutParams(container.getLayoutParams());

                // WAVE rows get a minimum width and a visible microphone. The item keeps this
                // microphone so flushSamples can feed it. With base size 23, text is 23 and sub
                // text is 13.8.
                if (BubbleKind.WAVE == item.kind) {
                    container.setMinimumWidth(waveMinWidth);

                    microphone.setVisibility(View.VISIBLE);

                    item.microphone = microphone;

                    text.setTextSize(bubbleStyles[item.styleIndex].textSize);

                    subText.setTextSize(bubbleStyles[item.styleIndex].textSize * 0.6f);
                } else {
                    // Text rows with base size 23 get text at 16.1 and sub text at about 9.66.
                    container.setMinimumWidth(0);

                    microphone.setVisibility(View.GONE);

                    text.setTextSize(bubbleStyles[item.styleIndex].textSize * 0.7f);

                    subText.setTextSize(bubbleStyles[item.styleIndex].textSize * 0.7f * 0.6f);
                }

                text.setTextColor(bubbleStyles[item.styleIndex].textColor);

                subText.setTextColor(bubbleStyles[item.styleIndex].textColor);

                text.setText(item.text.toString());

                // Empty sub text hides the field instead of leaving a blank line.
                if (item.subText.length() > 0) {
                    subText.setVisibility(View.VISIBLE);
                    subText.setText(item.subText.toString());
                } else {
                    subText.setVisibility(View.GONE);
                }

                // The icon goes on the side that matches the direction: left for incoming, right
                // for outgoing.
                if (null != item.icon) {
                    if (item.incoming) {
                        leftIcon.setVisibility(View.VISIBLE);
                        leftIcon.setImageDrawable(item.icon);
                    } else {
                        rightIcon.setVisibility(View.VISIBLE);
                        rightIcon.setImageDrawable(item.icon);
                    }
                }

                return convertView;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        private LayoutInflater inflater;

        /**
         * The live bubble, kept as the tail of items; null after clear until a wave starts.
         */
        private MessageItem currentBubble;

        /**
         * Rows in display order, oldest first.
         */
        private final LinkedList<MessageItem> items = new LinkedList<>();
    }

    public TerminalScreenView(Context context) {
        this(context, null);
    }

    public TerminalScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TerminalScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Converts 200 dp to pixels; for example, 400 at density 2.0.
        waveMinWidth = (int) (200 * context.getResources().getDisplayMetrics().density);

        adapter = new MessageAdapter(context);
        super.setAdapter(adapter);
    }

    /**
     * Sizes scale with scaledDensity: at 2.0, the rounded corners are 24 px, the stroke is 2 px
     * and the padding is 20, 12, 20, 16 px (left, top, right, bottom). The sender's top corner
     * stays square: top-left for incoming, top-right for outgoing.
     */
    private PaddedDrawable createBubbleDrawable(BubbleStyle style, boolean incoming) {
        float scale = this.getResources().getDisplayMetrics().scaledDensity;
        float topLeftRadius = incoming ? 0 : 12 * scale;
        float topRightRadius = incoming ? 12 * scale : 0;
        float bottomLeftRadius = 12 * scale;
        float bottomRightRadius = 12 * scale;

        PaddedDrawable drawable = new PaddedDrawable();
        drawable.setColor(style.backgroundColor);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke((int) (1 * scale), style.strokeColor);
        drawable.setCornerRadii(new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomLeftRadius, bottomLeftRadius, bottomRightRadius, bottomRightRadius});
        drawable.setPadding((int) (10 * scale), (int) (6 * scale), (int) (10 * scale), (int) (8 * scale));

        return drawable;
    }

    /**
     * Shared by every incoming-style choice. It starts at 0, so the first incoming bubble gets
     * style 1.
     */
    private int styleToggle = 0;

    private int getIncomingStyle() {
        styleToggle = styleToggle == 0 ? 1 : 0;
        return styleToggle;
    }

    /**
     * Outgoing rows and notifications each use a fixed style index.
     */
    private int getOutgoingStyle() {
        return 4;
    }
    private int getNotificationStyle(){
        return 2;
    }

    /**
     * Clear all messages, start a new wave message and go to the 'IDLE' state.
     */
    public void resetWave() {
        adapter.restartWave();
        // State is set after the restart, so recording needs a new startRecording call.
        state = RecordState.IDLE;
    }

    public void addNotification(String subject, String title, String content){
        adapter.addNotification(subject, title,content);
    }
    /**
     * Add a new message to the screen.
     * @param text   The text of the message.
     * @param subText The sub text of the message.
     * @param incoming True for an incoming message, False for an outgoing one.
     */
    public void addMessage(String text, String subText, boolean incoming) {
        adapter.addMessage(text, subText, incoming);
    }

    /**
     * Append or set text of the current message.
     * @param text The text to append
     */
    public void appendText(String text, boolean incoming, boolean isSubText) {
        // Empty text is dropped before it reaches the adapter, so this path never blanks an
        // outgoing bubble.
        if (!TextUtils.isEmpty(text)) {
            adapter.appendText(text, incoming,isSubText);
        }
    }

    /**
     * Prepare to start recording audio. Will reuse the current wave message
     * if there is one, or create a new one.
     * Does nothing if not in the 'IDLE' state.
     * @param incoming True for an incoming message, False for an outgoing one.
     */
    public void startRecording(boolean incoming) {
        if (RecordState.IDLE == state) {
            state = RecordState.RECORDING;

            adapter.startWave(incoming);
        }
    }


    /**
     * Supply audio samples to be shown in the current wave message.
     * @param data    The audio samples.
     * @param offset  The offset to the first position in data to use as the first sample.
     * @param length  The number of bytes starting from offset to be used as the sample data.
     * @param samplesStep Only every samplesStep-th 16-bit sample is kept.
     */
    public void appendAudio(byte[] data, int offset, int length, int samplesStep) {
        adapter.appendAudio(data, offset, length, samplesStep);
    }

    /**
     * Stop recording audio to the current message and start a new wave message.
     */
    public void stopRecording() {
        // State goes to IDLE first, so further appendAudio calls are ignored while the bubble is
        // closed.
        state = RecordState.IDLE;

        adapter.finishWave();
    }

    /**
     * Add a new message to the screen. The message will be added above the
     * current wave message, if there is one.
     * @param text The text of the message.
     * @param sub_text The sub text of the message.
     * @param incoming True for an incoming message, False for an outgoing one.
     */
    public void addMessageWithSubtext(String text, String sub_text, boolean incoming) {
        if (!TextUtils.isEmpty(text)) {
            adapter.addMessageWithSubtext(text, sub_text, incoming);
        }
    }

    /**
     * Acts only in normal transcript mode. The row count is read after the 200 ms delay, so rows
     * added in the meantime are included.
     */
    public void scrollToBottom() {
        if (TRANSCRIPT_MODE_NORMAL == getTranscriptMode()) {
            TerminalScreenView.this.postDelayed(() -> {
                int count = adapter.getCount();
                if (count > 0) {
                    smoothScrollToPosition(count - 1);
                }
            }, 200);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Shortly after attaching, jumps to the last row without animation if there are any rows.
        TerminalScreenView.this.postDelayed(() -> {
            int count = adapter.getCount();
            if (count > 0) {
                setSelection(count - 1);
            }
        }, 10);
    }

    /**
     * On the main thread, runs the action at once and returns true; otherwise queues it as usual.
     * flushSamples and the appendAudio hand-off depend on this, so their work is synchronous when
     * called from the main thread.
     */
    @Override
    public boolean post(Runnable action) {
        if (Thread.currentThread() == TerminalScreenView.this.getContext().getMainLooper().getThread()) {
            action.run();
            return true;
        } else {
            return super.post(action);
        }
    }

    /**
     * Dedicated view for the last position, created on the first getView and then reused. Adapter
     * methods call resetSize on its text fields whenever the live bubble changes.
     */
    private View recordView;

    private int waveMinWidth;

    private RecordState state = RecordState.IDLE;

    private MessageAdapter adapter;
}
