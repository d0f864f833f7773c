/*
 * Shows a FAQ screen where tapping a question opens or closes its answer and turns an arrow beside
 * it. onCreate sets the toolbar as the action bar with an up button, swaps the pictures in answers
 * 6, 8 and 9 for ones matching Settings.language, and wires two click listeners per question, one
 * on the header row and one on the answer. Both listeners of a question go through expandAction,
 * which toggles the layout, starts the arrow rotation and returns a new flag that the listener
 * stores back in that question's isAnimFaq field. Menu selections on the toolbar all lead to the
 * back action.
 */
package com.selnevio.app.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.selnevio.app.R
import com.selnevio.app.utils.Settings
import net.cachapa.expandablelayout.ExpandableLayout

class FaqActivity : AppCompatActivity() {

    /**
     * There is one flag per question, and all start true. True means the next toggle turns that
     * question's arrow to 180 degrees, and false means it turns back to 0. The flag flips on every
     * tap of its question, whichever of its two listeners fires.
     */
    var isAnimFaq1 = true
    var isAnimFaq2 = true
    var isAnimFaq3 = true
    var isAnimFaq4 = true
    var isAnimFaq5 = true
    var isAnimFaq6 = true
    var isAnimFaq7 = true
    var isAnimFaq8 = true
    var isAnimFaq9 = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        // Only the images inside answers 6, 8 and 9 depend on the language. Any code other than
        // en, de, ru and pl falls to the else branch, which reuses the English drawables. A new
        // language therefore needs its own branch and five drawables, or it silently shows the
        // English pictures.
        when(Settings.language){
            "en" -> {
                findViewById<ImageView>(R.id.faq_6_img_1).setImageResource(R.drawable.faq6_1_en)
                findViewById<ImageView>(R.id.faq_6_img_2).setImageResource(R.drawable.faq6_2_en)
                findViewById<ImageView>(R.id.faq_8_img_1).setImageResource(R.drawable.faq8_1_en)
                findViewById<ImageView>(R.id.faq_9_img_1).setImageResource(R.drawable.faq9_1_en)
                findViewById<ImageView>(R.id.faq_9_img_2).setImageResource(R.drawable.faq9_2_en)
            }
            "de" -> {
                findViewById<ImageView>(R.id.faq_6_img_1).setImageResource(R.drawable.faq6_1_de)
                findViewById<ImageView>(R.id.faq_6_img_2).setImageResource(R.drawable.faq6_2_de)
                findViewById<ImageView>(R.id.faq_8_img_1).setImageResource(R.drawable.faq8_1_de)
                findViewById<ImageView>(R.id.faq_9_img_1).setImageResource(R.drawable.faq9_1_de)
                findViewById<ImageView>(R.id.faq_9_img_2).setImageResource(R.drawable.faq9_2_de)
            }
            "ru" -> {
                findViewById<ImageView>(R.id.faq_6_img_1).setImageResource(R.drawable.faq6_1_ru)
                findViewById<ImageView>(R.id.faq_6_img_2).setImageResource(R.drawable.faq6_2_ru)
                findViewById<ImageView>(R.id.faq_8_img_1).setImageResource(R.drawable.faq8_1_ru)
                findViewById<ImageView>(R.id.faq_9_img_1).setImageResource(R.drawable.faq9_1_ru)
                findViewById<ImageView>(R.id.faq_9_img_2).setImageResource(R.drawable.faq9_2_ru)
            }
            "pl" -> {
                findViewById<ImageView>(R.id.faq_6_img_1).setImageResource(R.drawable.faq6_1_pl)
                findViewById<ImageView>(R.id.faq_6_img_2).setImageResource(R.drawable.faq6_2_pl)
                findViewById<ImageView>(R.id.faq_8_img_1).setImageResource(R.drawable.faq8_1_pl)
                findViewById<ImageView>(R.id.faq_9_img_1).setImageResource(R.drawable.faq9_1_pl)
                findViewById<ImageView>(R.id.faq_9_img_2).setImageResource(R.drawable.faq9_2_pl)
            }
            else ->{
                findViewById<ImageView>(R.id.faq_6_img_1).setImageResource(R.drawable.faq6_1_en)
                findViewById<ImageView>(R.id.faq_6_img_2).setImageResource(R.drawable.faq6_2_en)
                findViewById<ImageView>(R.id.faq_8_img_1).setImageResource(R.drawable.faq8_1_en)
                findViewById<ImageView>(R.id.faq_9_img_1).setImageResource(R.drawable.faq9_1_en)
                findViewById<ImageView>(R.id.faq_9_img_2).setImageResource(R.drawable.faq9_2_en)
            }
        }

        // The header row and the answer body of one question pass the same layout, arrow and flag
        // to expandAction, so a tap on either toggles the same answer. The returned value must be
        // assigned back to the field, because expandAction gets only a copy of the Boolean and
        // cannot change the field itself.
        findViewById<ConstraintLayout>(R.id.btn_faq1).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq1 = expandAction(this@FaqActivity.findViewById(R.id.faq_1_answer), this@FaqActivity.findViewById(R.id.arrow_faq1), isAnimFaq1)
            }
        })

        findViewById<ConstraintLayout>(R.id.btn_faq2).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq2 = expandAction(this@FaqActivity.findViewById(R.id.faq_2_answer), this@FaqActivity.findViewById(R.id.arrow_faq2), isAnimFaq2)
            }
        })

        findViewById<ConstraintLayout>(R.id.btn_faq3).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq3 = expandAction(this@FaqActivity.findViewById(R.id.faq_3_answer), this@FaqActivity.findViewById(R.id.arrow_faq3), isAnimFaq3)
            }
        })

        findViewById<ConstraintLayout>(R.id.btn_faq4).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq4 = expandAction(this@FaqActivity.findViewById(R.id.faq_4_answer), this@FaqActivity.findViewById(R.id.arrow_faq4), isAnimFaq4)
            }
        })

        findViewById<ConstraintLayout>(R.id.btn_faq6).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq6 = expandAction(this@FaqActivity.findViewById(R.id.faq_6_answer), this@FaqActivity.findViewById(R.id.arrow_faq6), isAnimFaq6)
            }
        })

        findViewById<ConstraintLayout>(R.id.btn_faq7).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq7 = expandAction(this@FaqActivity.findViewById(R.id.faq_7_answer), this@FaqActivity.findViewById(R.id.arrow_faq7), isAnimFaq7)
            }
        })

        findViewById<ConstraintLayout>(R.id.btn_faq8).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq8 = expandAction(this@FaqActivity.findViewById(R.id.faq_8_answer), this@FaqActivity.findViewById(R.id.arrow_faq8), isAnimFaq8)
            }
        })

        findViewById<ConstraintLayout>(R.id.btn_faq9).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq9 = expandAction(this@FaqActivity.findViewById(R.id.faq_9_answer), this@FaqActivity.findViewById(R.id.arrow_faq9), isAnimFaq9)
            }
        })

        // Tapping the answer area also toggles it, so an open answer can be closed by tapping its
        // text as well as its header row.
        findViewById<ExpandableLayout>(R.id.faq_1_answer).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq1 = expandAction(this@FaqActivity.findViewById(R.id.faq_1_answer), this@FaqActivity.findViewById(R.id.arrow_faq1), isAnimFaq1)
            }
        })

        findViewById<ExpandableLayout>(R.id.faq_2_answer).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq2 = expandAction(this@FaqActivity.findViewById(R.id.faq_2_answer), this@FaqActivity.findViewById(R.id.arrow_faq2), isAnimFaq2)
            }
        })

        findViewById<ExpandableLayout>(R.id.faq_3_answer).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq3 = expandAction(this@FaqActivity.findViewById(R.id.faq_3_answer), this@FaqActivity.findViewById(R.id.arrow_faq3), isAnimFaq3)
            }
        })

        findViewById<ExpandableLayout>(R.id.faq_4_answer).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq4 = expandAction(this@FaqActivity.findViewById(R.id.faq_4_answer), this@FaqActivity.findViewById(R.id.arrow_faq4), isAnimFaq4)
            }
        })

        findViewById<ExpandableLayout>(R.id.faq_6_answer).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq6 = expandAction(this@FaqActivity.findViewById(R.id.faq_6_answer), this@FaqActivity.findViewById(R.id.arrow_faq6), isAnimFaq6)
            }
        })

        findViewById<ExpandableLayout>(R.id.faq_7_answer).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq7 = expandAction(this@FaqActivity.findViewById(R.id.faq_7_answer), this@FaqActivity.findViewById(R.id.arrow_faq7), isAnimFaq7)
            }
        })

        findViewById<ExpandableLayout>(R.id.faq_8_answer).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq8 = expandAction(this@FaqActivity.findViewById(R.id.faq_8_answer), this@FaqActivity.findViewById(R.id.arrow_faq8), isAnimFaq8)
            }
        })

        findViewById<ExpandableLayout>(R.id.faq_9_answer).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isAnimFaq9 = expandAction(this@FaqActivity.findViewById(R.id.faq_9_answer), this@FaqActivity.findViewById(R.id.arrow_faq9), isAnimFaq9)
            }
        })
    }

    // Toggles the answer and rotates the arrow; returns the flipped animation state.
    private fun expandAction(expandableLayout: ExpandableLayout, arrow: ImageView, isAnim: Boolean) : Boolean{
        // Whether to open or close is read from the layout itself, while the arrow's target comes
        // from the passed flag; the two stay in step only because every call flips both. Example:
        // flag true and layout closed, so the layout expands, the arrow turns to 180 and false is
        // returned. The next tap collapses the layout, turns the arrow to 0 and returns true.
        if (expandableLayout.isExpanded) expandableLayout.collapse() else expandableLayout.expand()

        // This stops any rotation still running from a quick earlier tap. The new 200 ms rotation
        // then starts from the arrow's current angle toward the new target instead of running
        // against the old one.
        arrow.animate().cancel()
        // The rotation value is absolute rather than added to the current angle, so repeated taps
        // only ever alternate between 180 and 0 degrees.
        arrow.animate().rotation(if(isAnim)180f else 0f).duration = 200

        return !isAnim
    }

    /**
     * Every menu item, not only the up arrow, runs the back action first and then returns whatever
     * the base class reports for that item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}
