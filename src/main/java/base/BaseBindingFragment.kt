/*
 * Inflates the layout by id, then binds it through the binding class named as the subclass's type
 * argument, so subclasses never inflate anything themselves. Once the view exists, onViewCreated
 * runs the view hooks once and registers with EventBus when a @Subscribe method exists;
 * onDestroyView undoes that registration. onResume, onPause and setUserVisibleHint all report
 * visibility to onVisibilityChanged, which owns the isDataLoaded flag. The loading dialog is built
 * on first use and dismissed when the view is destroyed.
 */
package base

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.lang.reflect.ParameterizedType

/**
 * Base of the app's fragments: the view comes from getLayoutId() and is bound with VB's static bind(View).
 * Data hooks run when the page first shows and again when it shows after a subclass marked its data stale (isDataLoaded = false).
 */
abstract class BaseBindingFragment<VB : ViewBinding> : Fragment() {
    private var viewBinding: VB? = null

    /**
     * Throws NullPointerException until onCreateView has stored the binding.
     */
    val binding: VB get() = viewBinding!!

    /**
     * Set in onAttach; reading it before the fragment is attached throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mContext: Context

    /**
     * Never null: a fragment without arguments gets a fresh empty Bundle on each read, so values
     * put into it are not kept.
     */
    val bundle: Bundle get() = arguments ?: Bundle()

    var isViewReady = false
        private set

    var isVisibleToUser = false
        private set

    /**
     * Public so a subclass can set it to false to force the full load on the next show.
     */
    var isDataLoaded = false

    private var loadingDialog: Dialog? = null

    /**
     * Every subclass must override this: the default throws IllegalStateException naming the class
     * as soon as onCreateView asks for the layout.
     */
    open fun getLayoutId(): Int = error("${javaClass.name} names no layout")

    open fun initView() {}
    open fun setupRecyclerView() {}
    open fun applyTitleText() {}
    open fun initData() {}
    open fun loadData() {}
    open fun loadOrders() {}
    open fun updateTradeInfo() {}
    open fun refreshQuote() {}
    open fun onStatusChanged(status: Int) {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The runtime class must extend BaseBindingFragment directly with a concrete binding type,
        // as in class F : BaseBindingFragment<FBinding>(); otherwise genericSuperclass is not this
        // parameterized type and the cast throws.
        val vbClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VB>
        val view = inflater.inflate(getLayoutId(), container, false)
        // Calls the generated static bind(View) with a null receiver; bind throws if the inflated
        // layout lacks a view the binding requires.
        viewBinding = vbClass.getMethod("bind", View::class.java).invoke(null, view) as VB
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isViewReady = true
        initView()
        setupRecyclerView()
        applyTitleText()
        // EventBus throws when it registers an object that has no @Subscribe methods, so
        // registration happens only when such a method exists.
        if (hasSubscribers()) EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // userVisibleHint stays true unless a pager adapter lowered it, so a plain fragment counts
        // as visible on every resume.
        @Suppress("DEPRECATION")
        onVisibilityChanged(userVisibleHint)
    }

    override fun onPause() {
        super.onPause()
        onVisibilityChanged(false)
    }

    /** A FragmentPagerAdapter page (user-visible-hint behaviour) stays resumed while off screen: the hint decides. */
    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Before onResume the hint is only recorded, and onResume reads it then, so each change
        // reaches onVisibilityChanged once.
        if (isResumed) onVisibilityChanged(isVisibleToUser)
    }

    /**
     * Hiding only records the flag. Showing while isDataLoaded is false runs initData, loadData,
     * loadOrders and updateTradeInfo once, in that order, and then refreshQuote; every later show
     * runs refreshQuote alone. Example: shown, paged away, then shown again gives one full load
     * and two refreshQuote calls.
     */
    private fun onVisibilityChanged(visible: Boolean) {
        isVisibleToUser = visible
        if (!visible) return
        if (!isDataLoaded) {
            // Set before the hooks run, so a hook that causes another show does not start a second
            // load.
            isDataLoaded = true
            initData()
            loadData()
            loadOrders()
            updateTradeInfo()
        }
        refreshQuote()
    }

    override fun onDestroyView() {
        if (hasSubscribers()) EventBus.getDefault().unregister(this)
        dismissLoading()
        isViewReady = false
        // A recreated view loads its data again on its next show.
        isDataLoaded = false
        super.onDestroyView()
    }

    private fun hasSubscribers() = javaClass.methods.any { it.isAnnotationPresent(Subscribe::class.java) }

    fun openActivity(cls: Class<*>, bundle: Bundle? = null) {
        startActivity(Intent(mContext, cls).apply { bundle?.let { putExtras(it) } })
    }

    fun showLoading() {
        // The dialog is built on the first call and kept, so every later call shows the same
        // non-cancellable spinner.
        val dialog = loadingDialog ?: Dialog(mContext).apply {
            setContentView(ProgressBar(mContext))
            setCancelable(false)
        }.also { loadingDialog = it }
        dialog.show()
    }

    fun dismissLoading() {
        loadingDialog?.dismiss()
    }
}
