// Stand-in for com.stfalcon.chatkit.messages.MessageInput (the ChatKit library; no registry here serves it).
// A text field with a send button and, when app:showAttachmentButton="true", an attachment button.
// Send hands the text to InputListener.onSubmit and clears the field when it returns true.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {
    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        boolean showAttachment = false;
        // Only showAttachmentButton is read, so other ChatKit attributes such as inputHint are
        // ignored and the hint stays fixed.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("showAttachmentButton".equals(attrs.getAttributeName(i))) showAttachment = attrs.getAttributeBooleanValue(i, false);
        }
        if (showAttachment) {
            Button attach = new Button(context);
            attach.setText("+");
            attach.setOnClickListener(v -> {
                if (attachmentsListener != null) attachmentsListener.onAddAttachments();
            });
            addView(attach, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        final EditText input = new EditText(context);
        input.setHint("메세지를 입력 하세요");
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(context);
        send.setText("전송");
        // Send is never disabled here, so empty text still reaches onSubmit, while ChatKit
        // disables its send button while the field is empty.
        send.setOnClickListener(v -> {
            if (inputListener != null && inputListener.onSubmit(input.getText())) input.setText("");
        });
        addView(send, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setInputListener(InputListener listener) {
        inputListener = listener;
    }

    public void setAttachmentsListener(AttachmentsListener listener) {
        attachmentsListener = listener;
    }
}
