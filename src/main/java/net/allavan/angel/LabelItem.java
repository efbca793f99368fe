/*
 * A LinearLayout row that inflates the labelitem layout into itself and exposes the text of its
 * text1 view as a name that can be read, set or copied into a BookmarkItem's text view.
 */
package net.allavan.angel;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

class LabelItem extends LinearLayout {
    protected TextView mUrlText;
    protected TextView mTextView;
    
    LabelItem(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as root adds the layout's views as children, so findViewById below
        // can find text1.
        inflater.inflate(R.layout.labelitem, this);
        mTextView = (TextView)findViewById(R.id.text1);
    }
    
    void copyTo(BookmarkItem bi) {
        bi.mTextView.setText(mTextView.getText());
    }
    
    String getName() {
        return mTextView.getText().toString();
    }

    TextView getNameTextView() {
        return mTextView;
    }
    
    void setName(String s) {
        mTextView.setText(s);
    }        
}
