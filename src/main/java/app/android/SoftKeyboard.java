/*
 * The activity's soft keyboard: a hidden one-pixel edit box whose text feeds the input session
 * (WatcherAdapter mode 0 on every change, SearchSubmitListener on submit, MaxLengthFilter caps it
 * at 200 characters). showTextInput runs on the UI thread, posted by ObmedexRuntime through
 * ReportTask, DispatchTask and ModeTask; hiding is app.runtime.TaskRunner kind 2.
 */
package app.android;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

public final class SoftKeyboard {
   public final Activity activity;
   public final Context context;
   public EditText view;
   /** Non-zero while a native text input owns the box: the text then goes whole to that input. */
   public long inputHandle;
   public String lastText = "";
   /** Set while the box's text is replaced from code, so that the change is not typed again. */
   public boolean muted;

   public SoftKeyboard(Activity activity) {
      this.activity = activity;
      this.context = activity;
   }

   public void showTextInput(String text, boolean password, boolean numeric, boolean multiLine, long handle) {
      if (this.view == null) {
         EditText box = new EditText(this.context);
         box.setFilters(new InputFilter[]{new MaxLengthFilter()});
         box.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
         box.addTextChangedListener(new WatcherAdapter(0, this));
         box.setOnEditorActionListener(new SearchSubmitListener(this));
         this.activity.addContentView(box, new FrameLayout.LayoutParams(1, 1));
         this.view = box;
      }
      int type = numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
      if (password) {
         type |= numeric ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
      }
      if (multiLine) {
         type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
      }
      this.inputHandle = handle;
      this.muted = true;
      try {
         this.view.setInputType(type);
         this.view.setText(text);
         this.view.setSelection(this.view.length());
      } finally {
         this.muted = false;
      }
      this.lastText = this.view.getText().toString();
      this.view.requestFocus();
      InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
         imm.showSoftInput(this.view, 0);
      }
      System.out.println("[ObmedexSoftKeyboard] show handle=" + handle);
   }
}
