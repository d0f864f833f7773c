/*
 * The fragment edits one asset's settings: an optional fee percent behind a premium-gated switch,
 * a currency chosen from a spinner, and a list of tags shown as chips. onViewCreated fills the
 * views from the host AssetActivity's asset and wires listeners that keep assetFeePercent,
 * currency and tagsList in step with the UI. Tag edits go through AddTagDialog, whose callbacks
 * change tagsList and the chip group together and then save without closing. Saving goes through
 * showDialog, which may ask whether to apply the settings to every portfolio, then sends them via
 * Web.updateAssetSettings in a coroutine and may finish the activity.
 */
package com.selnevio.app.activities.asset

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.activities.PremiumActivity
import com.selnevio.app.adapters.SpinnerCurrencyAdapter
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Web
import com.selnevio.app.data.Asset
import com.selnevio.app.data.AssetSettings
import com.selnevio.app.data.Company
import com.selnevio.app.data.Tag
import com.selnevio.app.fragments.AddTagDialog
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.CurrencyUtils
import com.selnevio.app.utils.Settings
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.shawnlin.numberpicker.NumberPicker

import java.util.ArrayList
import java.util.Currency

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SettingsItemFragment : Fragment(R.layout.fragment_settings_item) {

    lateinit var asset: Asset
    lateinit var company: Company

    /**
     * Replaced in onViewCreated by the stored fee, then by the picker's value; it follows the
     * picker whether or not the switch is on, and getAssetFeePercent decides whether it is sent.
     */
    private var assetFeePercent: Int? = 13

    /**
     * Filled by showDialog from the theme's background attribute and used as the alert window's
     * background.
     */
    val backgroundDialog = TypedValue()

    /**
     * A null value means the spinner's last entry, the portfolio currency, is chosen.
     */
    var currency: String? = Settings.getPortfolioCurrency()

    /**
     * Working copy of the asset's tags; the chips in tags_group mirror it by name, and the whole
     * list is sent on every save.
     */
    val tagsList: ArrayList<Tag> = arrayListOf()

    // A failed settings update shows the screen's connection snack
    val handler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            CoroutineScope(Dispatchers.Main).launch {
                activity?.let { (it as AssetActivity).onErrorSnack() }
            }
        }
    }

    var portfolioCurrency: String = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val items = arrayListOf<String>()
        // With no portfolio currency set, the label uses the auto string; otherwise it uses the
        // currency's display name from java.util.Currency.
        portfolioCurrency =
            "${getString(R.string.as_portfolio_title)} (${if (Settings.getPortfolioCurrency() == null) getString(
                R.string.auto
            ) else Currency.getInstance(Settings.getPortfolioCurrency()).displayName})"
        for (currency in CurrencyUtils.currencies) {
            val c = Currency.getInstance(currency)
            items.add("${c.displayName}, ${CurrencyUtils.getSymbol(currency)}")
        }

        // The portfolio entry goes last, so with N currencies position N means a null currency and
        // every lower position indexes CurrencyUtils.currencies directly.
        items.add(portfolioCurrency)
        view.findViewById<Button>(R.id.save).visibility =
            if ((activity as AssetActivity).isOffline) View.GONE else View.VISIBLE
        val adapter = SpinnerCurrencyAdapter(activity as Context, items)
        val spinner = view.findViewById<Spinner>(R.id.spam_spinner)
        spinner.adapter = adapter
        // Without an asset, setup stops here, after the save button and spinner adapter are set
        // but before any listener is attached.
        asset = (activity as AssetActivity).asset ?: return
        assetFeePercent = asset.settings?.feePercent

        // A null stored fee means taxes are off: switch unchecked and fee layout hidden.
        view.findViewById<Switch>(R.id.sw_taxes).isChecked = assetFeePercent != null
        view.findViewById<LinearLayout>(R.id.tax_layout).visibility =
            if (assetFeePercent == null) View.GONE else View.VISIBLE

        view.findViewById<NumberPicker>(R.id.number_picker).orientation =
            NumberPicker.HORIZONTAL
        view.findViewById<NumberPicker>(R.id.number_picker).value =
            assetFeePercent ?: 13

        tagsList.addAll(asset.settings?.tags ?: arrayListOf())

        for (tag in tagsList) {
            // A tag with a null name gets no chip; the later tags and the listeners below still
            // do.
            addChip(tag.name ?: continue)
        }

        // Read back from the picker so that, with no stored fee, assetFeePercent holds 13 instead
        // of null and turning the switch on sends that value.
        assetFeePercent = view.findViewById<NumberPicker>(R.id.number_picker).value

        // A chip tap opens the edit dialog for that chip's text and id, then unchecks the chip;
        // the -1 guard ignores callbacks for a cleared selection.
        view.findViewById<ChipGroup>(R.id.tags_group).setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == -1) return@setOnCheckedChangeListener
            if ((activity as AssetActivity).isOffline) {
                (activity as AssetActivity).onErrorSnack()
            } else {
                openAddTagDialog(
                    (group.findViewById<View>(checkedId) as Chip).text.toString(),
                    checkedId
                )
                (group.findViewById<View>(checkedId) as Chip).isChecked = false
            }
        }

        view.findViewById<Button>(R.id.save).setOnClickListener {
            showDialog()
        }
        // Without premium the click only opens PremiumActivity; with premium the fee layout
        // follows the switch's state after the click has toggled it.
        view.findViewById<Switch>(R.id.sw_taxes).setOnClickListener {
            if (!Settings.isPremiumPurchased()) {
                startActivity(
                    Intent(activity as Context, PremiumActivity::class.java).putExtra(
                        "from", "taxes"
                    )
                )
            } else {
                view.findViewById<LinearLayout>(R.id.tax_layout).visibility =
                    if (view.findViewById<Switch>(R.id.sw_taxes).isChecked) {
                        View.VISIBLE
                    } else View.GONE
                AnalyticsManager.sendEvent(
                    AnalyticsManager.Event.NotificationTapToTaxes
                )
            }
        }
        // The row flips the switch in code and syncs the layout; unlike a direct switch click, it
        // sends no analytics event.
        view.findViewById<ConstraintLayout>(R.id.btn_taxes).setOnClickListener {
            if (!Settings.isPremiumPurchased()) {
                startActivity(
                    Intent(activity as Context, PremiumActivity::class.java).putExtra(
                        "from", "taxes"
                    )
                )
            } else {
                view.findViewById<Switch>(R.id.sw_taxes).isChecked =
                    !view.findViewById<Switch>(R.id.sw_taxes).isChecked
                view.findViewById<LinearLayout>(R.id.tax_layout).visibility =
                    if (view.findViewById<Switch>(R.id.sw_taxes).isChecked) View.VISIBLE else View.GONE
            }
        }
        view.findViewById<NumberPicker>(R.id.number_picker)
            .setOnValueChangedListener { _, _, newValue ->
                assetFeePercent = newValue
            }

        // With no stored currency the last, portfolio entry is selected.
        if (asset.settings?.currency == null) {
            view.findViewById<Spinner>(R.id.spam_spinner).setSelection(items.size - 1)
        } else {
            view.findViewById<Spinner>(R.id.spam_spinner).setSelection(
                CurrencyUtils.currencies.indexOf(
                    asset.settings?.currency ?: return
                )
            )
        }

        view.findViewById<LinearLayout>(R.id.add_tag).setOnClickListener {
            if ((activity as AssetActivity).isOffline) {
                (activity as AssetActivity).onErrorSnack()
            } else {
                openAddTagDialog()
            }
        }

        view.findViewById<Spinner>(R.id.spam_spinner)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parentView: AdapterView<*>?) {}
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long,
            ) {
                // For example, with 5 currencies items has 6 entries; position 5 gives null and
                // position 2 gives CurrencyUtils.currencies[2].
                currency = if (items.size == position + 1) {
                    null
                } else CurrencyUtils.currencies[position]
            }
        }
    }

    /**
     * Called with the defaults to add a tag, or with a chip's text and id to edit it. onAdd
     * appends a tag with a null id only if no tag has that name, so duplicates add nothing, and
     * saves in both cases; onSave renames and saves; onRemove changes only the local list and
     * chips.
     */
    private fun openAddTagDialog(name: String = "", viewId: Int = -1) {
        val dialog = AddTagDialog((activity as AssetActivity))
        dialog.setTagName(name)
        dialog.show(
            (activity as AssetActivity).supportFragmentManager, "new_dialog"
        )
        dialog.setOnAdd { newName ->
            if (tagsList.firstOrNull { it.name == newName } == null) {
                tagsList.add(Tag(null, newName))
                addChip(newName)
            }
            showDialog(false)
        }
        dialog.setOnSave {
            updateNewTag(name, it, viewId)
            showDialog(false)
        }
        dialog.setOnRemove {
            removeItem(name, viewId)
        }
    }

    private fun removeItem(
        name: String, viewId: Int,
    ) {
        // Removes the first tag with that name; if none matches, firstOrNull gives null and the
        // list is left as it was.
        tagsList.remove<Tag?>(tagsList.firstOrNull { it.name == name })
        requireView().findViewById<ChipGroup>(R.id.tags_group).removeView(
            requireView().findViewById<ChipGroup>(R.id.tags_group).findViewById<View>(viewId)
        )
    }

    private fun updateNewTag(
        oldname: String, newName: String, viewId: Int,
    ) {
        // Only the first tag with the old name is renamed, but the chip with viewId gets the new
        // text even when no tag matched.
        tagsList.firstOrNull { it.name == oldname }?.name = newName
        (requireView().findViewById<ChipGroup>(R.id.tags_group).findViewById<View>(viewId) as Chip).text =
            newName
    }

    @SuppressLint("InflateParams")
    private fun addChip(name: String) {
        // Inflated without a parent and then added to tags_group, which holds the chips that
        // mirror tagsList.
        val chip: Chip = ((activity as AssetActivity).layoutInflater.inflate(
            R.layout.empty_chip,
            null
        ) as Chip).apply { text = name }
        requireView().findViewById<ChipGroup>(R.id.tags_group).addView(chip)
    }

    /**
     * A company found fewer than twice in DataCache.allCompaniesList is saved for the current
     * portfolio without asking. isClose is false for saves from the tag dialog, so the screen
     * stays open.
     */
    private fun showDialog(isClose: Boolean = true) {
        val assetMatchCount = DataCache.allCompaniesList.count {
            it.id == asset.companyId
        }

        if (assetMatchCount < 2) {
            updateAssetForCurrentPortfolio(isClose)
            return
        }

        (context ?: SelneVioApp.instance).theme.resolveAttribute(
            R.attr.background, backgroundDialog, true
        )

        val builder: AlertDialog.Builder = AlertDialog.Builder((activity as AssetActivity))
        // Yes saves to all portfolios, No only to the current one; cancelling the dialog saves
        // nothing.
        builder.setMessage(R.string.apply_asset_settings)
            .setPositiveButton(R.string.yes) { _, _ ->
                updateAssetForAllPortfolios(isClose)
            }
            .setNeutralButton(R.string.no) { _, _ ->
                updateAssetForCurrentPortfolio(isClose)
            }
            .setOnCancelListener { }


        val dialog: AlertDialog = builder.create()

        dialog.show()

        // The background resolved above is applied to the alert's window once the dialog is shown.
        dialog.window?.setBackgroundDrawableResource(backgroundDialog.resourceId)
    }

    private fun updateAssetForCurrentPortfolio(isClose: Boolean) {
        // This scope is not tied to the fragment's lifecycle. Any failure goes to handler, which
        // shows the connection snack, and the activity then stays open.
        CoroutineScope(Job() + handler).launch {
            Web.updateAssetSettings(
                id = DataCache.currentPortfolioId, companyId = asset.companyId,
                settings = AssetSettings(getAssetFeePercent(), currency, tagsList)
            )
            // The activity is finished only for a closing save and only while the fragment is
            // still attached.
            if (activity != null && isClose) (activity as AssetActivity).finish()
        }
    }

    /**
     * Sends one request per portfolio, skipping total and broker ones, one after another; a
     * failure ends the loop, so portfolios already sent stay updated while handler shows the snack
     * and the activity stays open.
     */
    private fun updateAssetForAllPortfolios(isClose: Boolean) {
        CoroutineScope(Job() + handler).launch {
            DataCache.allPortfolios
                .filter { !it.isTotalOrBroker() }
                .forEach {
                    Web.updateAssetSettings(
                        id = it.id, companyId = asset.companyId,
                        settings = AssetSettings(getAssetFeePercent(), currency, tagsList)
                    )
                }
            if (activity != null && isClose) (activity as AssetActivity).finish()
        }
    }

    /**
     * The fee is sent only while the switch is checked; otherwise null goes in its place.
     */
    private fun getAssetFeePercent(): Int? {
        return if (requireView().findViewById<Switch>(R.id.sw_taxes).isChecked) {
            assetFeePercent
        } else null
    }
}
