/*
 * Panel listing up to nine open tabs, each as a title and url row, followed by an add row, built
 * over a list of maps that the caller passes in and that this view edits in place. Tapping row k
 * asks the Angel activity to switch with ac_tab(k), and the add row calls ac_tab with the current
 * list size. A close button removes entry k from the list, redraws through set_tab and then
 * reports dc_tab(k). set_tab alone maps list contents to row visibility and text, so each change
 * to mlist is followed by a call to it.
 */
package net.allavan.angel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActiveTabsPage extends LinearLayout {

  /**
   * The constructor assigns the caller's list itself, so removals by the close buttons are seen by
   * the caller as well.
   */
  private List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();

  private final Angel mBrowserActivity;
  
  private final LayoutInflater mFactory;

  /**
   * Each slot array has nine entries; slot i shows mlist entry i, and entries past the ninth are
   * never shown.
   */
  private TextView title[] = new TextView[9];
  private TextView url[] = new TextView[9];
  private LinearLayout tabRows[] = new LinearLayout[9];
  private LinearLayout addTabRow;
  private View divider[] = new View[9];

  private int maxTab = 0;
  /**
   * 0 hides the add row and any other value shows it; each close that removes a tab sets it back
   * to 1.
   */
  private int maxAt = 1;

  /**
   * tabCount seeds maxTab and canAdd seeds maxAt; the layout is inflated into this view before the
   * findViewById lookups, which would otherwise return null.
   */
  public ActiveTabsPage(Angel context,List<Map<String, String>> list, int tabCount, int canAdd) {
    super(context);
    mBrowserActivity = context;
    mlist = list;

    maxTab = tabCount;
    maxAt = canAdd;

    mFactory = LayoutInflater.from(context);
    mFactory.inflate(R.layout.active_tabs, this);

    title[0] = (TextView) findViewById(R.id.title1);
    url[0] = (TextView) findViewById(R.id.url1);
    title[1] = (TextView) findViewById(R.id.title2);
    url[1] = (TextView) findViewById(R.id.url2);
    title[2] = (TextView) findViewById(R.id.title3);
    url[2] = (TextView) findViewById(R.id.url3);
    title[3] = (TextView) findViewById(R.id.title4);
    url[3] = (TextView) findViewById(R.id.url4);
    title[4] = (TextView) findViewById(R.id.title5);
    url[4] = (TextView) findViewById(R.id.url5);
    title[5] = (TextView) findViewById(R.id.title6);
    url[5] = (TextView) findViewById(R.id.url6);
    title[6] = (TextView) findViewById(R.id.title7);
    url[6] = (TextView) findViewById(R.id.url7);
    title[7] = (TextView) findViewById(R.id.title8);
    url[7] = (TextView) findViewById(R.id.url8);
    title[8] = (TextView) findViewById(R.id.title9);
    url[8] = (TextView) findViewById(R.id.url9);
    
    tabRows[0] = (LinearLayout) findViewById(R.id.lm1);
    tabRows[1] = (LinearLayout) findViewById(R.id.lm2);
    tabRows[2] = (LinearLayout) findViewById(R.id.lm3);
    tabRows[3] = (LinearLayout) findViewById(R.id.lm4);
    tabRows[4] = (LinearLayout) findViewById(R.id.lm5);
    tabRows[5] = (LinearLayout) findViewById(R.id.lm6);
    tabRows[6] = (LinearLayout) findViewById(R.id.lm7);
    tabRows[7] = (LinearLayout) findViewById(R.id.lm8);
    tabRows[8] = (LinearLayout) findViewById(R.id.lm9); 
    
    addTabRow = (LinearLayout) findViewById(R.id.lma);

    divider[0] = findViewById(R.id.divider1);
    divider[1] = findViewById(R.id.divider2);
    divider[2] = findViewById(R.id.divider3);
    divider[3] = findViewById(R.id.divider4);
    divider[4] = findViewById(R.id.divider5);
    divider[5] = findViewById(R.id.divider6);
    divider[6] = findViewById(R.id.divider7);
    divider[7] = findViewById(R.id.divider8);
    divider[8] = findViewById(R.id.divider9);

    LinearLayout ll1 = (LinearLayout) findViewById(R.id.ll1);
    ll1.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        mBrowserActivity.ac_tab(0);
      }
    }); 

    LinearLayout ll2 = (LinearLayout) findViewById(R.id.ll2);
    ll2.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        mBrowserActivity.ac_tab(1);
      }
    }); 
    
    LinearLayout ll3 = (LinearLayout) findViewById(R.id.ll3);
    ll3.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        mBrowserActivity.ac_tab(2);
      }
    }); 

    LinearLayout ll4 = (LinearLayout) findViewById(R.id.ll4);
    ll4.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        mBrowserActivity.ac_tab(3);
      }
    }); 

    LinearLayout ll5 = (LinearLayout) findViewById(R.id.ll5);
    ll5.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        mBrowserActivity.ac_tab(4);
      }
    }); 

    LinearLayout ll6 = (LinearLayout) findViewById(R.id.ll6);
    ll6.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        mBrowserActivity.ac_tab(5);
      }
    }); 

    LinearLayout ll7 = (LinearLayout) findViewById(R.id.ll7);
    ll7.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        mBrowserActivity.ac_tab(6);
      }
    }); 

    LinearLayout ll8 = (LinearLayout) findViewById(R.id.ll8);
    ll8.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        mBrowserActivity.ac_tab(7);
      }
    }); 

    LinearLayout ll9 = (LinearLayout) findViewById(R.id.ll9);
    ll9.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        mBrowserActivity.ac_tab(8);
      }
    });

    addTabRow.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // Passing the size asks for the index just after the last tab, e.g. 3 when tabs 0 to 2 are
        // open.
        mBrowserActivity.ac_tab(mlist.size());
      }
    }); 

    // tab delete
    View close1 = findViewById(R.id.close1);
    close1.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        
        // The first close button removes and redraws only while more than one tab remains, but
        // dc_tab(0) is reported in either case.
        if (mlist.size() != 1) {
          maxTab = maxTab - 1;
          maxAt = 1;
           
          // Removal comes before set_tab because set_tab reads mlist.size to decide which rows to
          // show.
          mlist.remove(0);

          set_tab();
        }

        mBrowserActivity.dc_tab(0);
        
      }
    }); 
    View close2 = findViewById(R.id.close2);
    close2.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        maxTab = maxTab - 1;
        maxAt = 1;
        
        // remove(1) shifts later entries down by one, so after set_tab the former third tab shows
        // in slot 1 and the last filled slot is hidden.
        mlist.remove(1);

        set_tab();

        // dc_tab gets the removed slot index after the page has already been redrawn.
        mBrowserActivity.dc_tab(1);
      }
    });  
    View close3 = findViewById(R.id.close3);
    close3.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        maxTab = maxTab - 1;
        maxAt = 1;
        
        mlist.remove(2);

        set_tab();

        mBrowserActivity.dc_tab(2);
      }
    });   
    View close4 = findViewById(R.id.close4);
    close4.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        maxTab = maxTab - 1;
        maxAt = 1;
        
        mlist.remove(3);

        set_tab();

        mBrowserActivity.dc_tab(3);
      }
    });    
    View close5 = findViewById(R.id.close5);
    close5.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        maxTab = maxTab - 1;
        maxAt = 1;
        
        mlist.remove(4);

        set_tab();

        mBrowserActivity.dc_tab(4);
      }
    });    
    View close6 = findViewById(R.id.close6);
    close6.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        maxTab = maxTab - 1;
        maxAt = 1;
        
        mlist.remove(5);

        set_tab();

        mBrowserActivity.dc_tab(5);
      }
    });    
    View close7 = findViewById(R.id.close7);
    close7.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        maxTab = maxTab - 1;
        maxAt = 1;
        
        mlist.remove(6);

        set_tab();

        mBrowserActivity.dc_tab(6);
      }
    });    
    View close8 = findViewById(R.id.close8);
    close8.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        maxTab = maxTab - 1;
        maxAt = 1;
        
        mlist.remove(7);

        set_tab();

        mBrowserActivity.dc_tab(7);
      }
    });    
    View close9 = findViewById(R.id.close9);
    close9.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        maxTab = maxTab - 1;
        maxAt = 1;
        
        mlist.remove(8);

        set_tab();

        mBrowserActivity.dc_tab(8);
      }
    }); 


    set_tab();
  }


  /**
   * Walks all nine slots: a slot below mlist.size is shown with its map's title and url, and a
   * slot at or past it is hidden with its text cleared. maxAt then shows or hides the add row, and
   * divider[8] follows the add row, overriding what the loop set for slot 8. For example, three
   * tabs with maxAt 1 show rows 0 to 2, hide rows 3 to 8, and show divider[8] again along with the
   * add row.
   */
  private void set_tab() {

    for (int t1 = 0; t1 < 9; t1++) {
      if (t1 < mlist.size()) {
        tabRows[t1].setVisibility(View.VISIBLE);
        divider[t1].setVisibility(View.VISIBLE);

        Map<String, String> map = mlist.get(t1);
        title[t1].setText(map.get("title")); 
        url[t1].setText(map.get("url"));

      } else {

        tabRows[t1].setVisibility(View.GONE);
        divider[t1].setVisibility(View.GONE);
        title[t1].setText(""); 
        url[t1].setText("");

      }
    }
    if (maxAt == 0) {
      addTabRow.setVisibility(View.GONE);
      divider[8].setVisibility(View.GONE);
    } else {
      addTabRow.setVisibility(View.VISIBLE);
      divider[8].setVisibility(View.VISIBLE);
    }

  }

  /**
   * Close icon that ignores a pressed state while its parent row is pressed, so pressing the row
   * does not also draw the icon pressed; the cast requires the parent to be a View.
   */
  public static class CloseHolder extends ImageView {
     public CloseHolder(Context context, AttributeSet attrs) {
         super(context, attrs);
     }

     @Override
     public void setPressed(boolean pressed) {
         // For example, setPressed(true) while the row is pressed is dropped, while
         // setPressed(false) always reaches ImageView.
         if (!pressed || !((View) getParent()).isPressed()) {
             super.setPressed(pressed);
         }
     }
  }
}
