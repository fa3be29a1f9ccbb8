/*
 * Shows the app's saved connections in three lists (current, history and other) and handles
 * switching, recovering and removing them. onCreate builds the three adapters and wires the
 * SwitchLoginViewModel LiveData and its isProcessing field to dialogs and handlers. Each onStart
 * reads the records from ShareHistoryManager and sorts them into the lists through
 * initConnections. Row clicks arrive through AllConnectionAdapter.Callbacks. A removal passes a
 * confirm dialog, then the subclass hook doTaskBeforeRemoveCurrent or doTaskBeforeRemoveHistory,
 * then a logout, and onHandleLogoutFinish deletes the row, its cookie data and the stored record.
 * Online-status and hostname polling run between onResume and onPause, and only when PackageUtil
 * reports support.
 */
package com.zalvono.sylibx.switchaccount.core.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.Observable
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.sylib.utilities.util.AvatarColorUtil
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.ui.BaseLoginActivity
import com.zalvono.sylibx.login.ui.BaseLoginPortalActivity
import com.zalvono.sylibx.login.ui.OtpInputDialogFragment
import com.zalvono.sylibx.login.ui.util.OtpUtil
import com.zalvono.sylibx.switchaccount.core.R
import com.zalvono.sylibx.switchaccount.core.databinding.ActivityAllConnectionSaBinding
import com.zalvono.sylibx.switchaccount.core.history.LoginCommon
import com.zalvono.sylibx.switchaccount.core.history.manager.ShareHistoryManager
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecordWrapper
import com.zalvono.sylibx.switchaccount.core.manager.CookieManager
import com.zalvono.sylibx.switchaccount.core.manager.ProgressDialogManager
import com.zalvono.sylibx.switchaccount.core.manager.other.interfaces.FlowController
import com.zalvono.sylibx.switchaccount.core.manager.other.util.LogoutUtil
import com.zalvono.sylibx.switchaccount.core.manager.other.util.PackageUtil
import com.zalvono.sylibx.switchaccount.core.ui.adapter.AllConnectionAdapter
import com.zalvono.sylibx.switchaccount.core.ui.adapter.Category
import com.zalvono.sylibx.switchaccount.core.ui.util.ActivityUtil
import com.zalvono.sylibx.switchaccount.core.ui.util.AlertDialogUtil
import com.zalvono.sylibx.switchaccount.core.ui.util.KeyboardUtil
import com.zalvono.sylibx.switchaccount.core.ui.util.LoginErrorUtil
import com.zalvono.sylibx.switchaccount.core.ui.util.getCollapseAnimation
import com.zalvono.sylibx.switchaccount.core.ui.util.getExpandAnimation
import com.zalvono.sylibx.switchaccount.core.ui.viewmodel.OnlineStatusViewModel
import com.zalvono.sylibx.switchaccount.core.ui.viewmodel.SwitchLoginViewModel
import com.zalvono.sylibx.switchaccount.core.ui.widget.DividerItemDecoration
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import com.zalvono.sylibx.ui.style.InsetsHelper

/**
 * A skeleton of All Connection
 * Child class can inherit this class to reuse most of logic and UI.
 *
 * @see OnlineStatusViewModel
 * @see Category
 */
abstract class AbstractAllConnectionActivity : AppCompatActivity(),
    AllConnectionAdapter.Callbacks, OtpInputDialogFragment.OtpDialogCallBack {

    /**
     * Assigned in initView, which onCreate calls after the adapters and observers are set up, so
     * no code may read binding before that point.
     */
    private lateinit var binding: ActivityAllConnectionSaBinding

    /**
     * All three adapters are created at the start of onCreate. On each pass, initConnections puts
     * every record into exactly one of their lists.
     */
    private lateinit var mCurrentConnectionsAdapter: AllConnectionAdapter
    private lateinit var mHistoryConnectionsAdapter: AllConnectionAdapter
    private lateinit var mOtherConnectionsAdapter: AllConnectionAdapter
    /**
     * The shared history store: records are read from it on each onStart, and removals are deleted
     * from it in removeRecord.
     */
    private lateinit var mShareHistoryManager: ShareHistoryManager

    /**
     * Stays null until a subclass calls setOnLoginSuccessHandler; while it is null, authResult
     * values are received and dropped.
     */
    private var loginSuccessHandler: OnLoginSuccessHandler? = null

    /**
     * Public interface that defines the callback for successful login.
     * Implement this interface to customize the behavior after a successful login.
     */
    public interface OnLoginSuccessHandler {
        /**
         * Handles the action to be performed after a successful login.
         *
         * @param loginData The data related to the login session.
         * @param authVo The authentication information (SID) returned after a successful login.
         */
        fun handle(loginData: LoginData, authVo: AuthVo)
    }

    /**
     * Sets the [OnLoginSuccessHandler] to define the behavior after a successful login.
     *
     * @param h the handler that implements [OnLoginSuccessHandler]
     */
    protected fun setOnLoginSuccessHandler(h: OnLoginSuccessHandler) {
        loginSuccessHandler = h
    }

    /**
     * Subclasses supply this instance. onCreate reads it for every observer and for the progress
     * dialog, so it must be ready when this onCreate runs.
     */
    protected abstract val switchLoginViewModel: SwitchLoginViewModel
    private val onlineStatusViewModel: OnlineStatusViewModel by viewModels()
    /**
     * Assigned in initProgressDialog. The progressDialogManager property below exposes the same
     * instance without a setter.
     */
    protected lateinit var mProgressDialogManager: ProgressDialogManager
    val progressDialogManager: ProgressDialogManager
        get() = mProgressDialogManager
    /**
     * Held in a field so that onDestroy can remove the exact callback object that
     * initProgressDialog added.
     */
    private lateinit var isProcessingCallback: Observable.OnPropertyChangedCallback

    /**
     * Evaluated once on first use and then cached. It gates hostname cache reads, hostname
     * refreshes after a login or logout, and polling in onResume and onPause.
     */
    private val isSupportQueryHostname: Boolean by lazy {
        PackageUtil.isSupportAllConnectionQueryHostname(
            this
        )
    }
    /**
     * Cached like the flag above. It gates the online-status mode of the current adapter, the
     * cached status in each current wrapper, and the recordWrapperUpdate observer.
     */
    private val isSupportOnlineStatus: Boolean by lazy {
        PackageUtil.isSupportAllConnectionOnlineStatus(
            this
        )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is switched on before super.onCreate. Insets are applied to binding.root
        // only after initView has created the binding.
        InsetsHelper.enableEdgeToEdge(this)
        super.onCreate(savedInstanceState)
        mShareHistoryManager = ShareHistoryManager.getInstance(applicationContext)
        // Only the current list receives the online-status flag; the history and other lists are
        // built without it.
        mCurrentConnectionsAdapter = AllConnectionAdapter(this, Category.Current, isSupportOnlineStatus)
        mHistoryConnectionsAdapter = AllConnectionAdapter(this, Category.History)
        mOtherConnectionsAdapter = AllConnectionAdapter(this, Category.Other)

        // Created before the observers below because onHandleLoginFail and the logout handlers use
        // mProgressDialogManager.
        initProgressDialog()
        // The result is destructured as (authVo, loginData) and handed to the subclass handler
        // with named arguments, so the pair's order is what matters here.
        switchLoginViewModel.authResult.observe(this) { result ->
            result?.let { (authVo, loginData) ->
                loginSuccessHandler?.handle(loginData = loginData, authVo = authVo)
            }
        }
        // Null values are skipped, and a failure goes to the overridable onHandleLoginFail. The
        // stored exception carries the LoginData that failed, which may be null.
        switchLoginViewModel.loginException.observe(this) { exception ->
            exception ?: return@observe
            onHandleLoginFail(exception.exception, exception.loginData)
        }
        // The otpException value stays in the view model; onOtpTextInput later reads it back to
        // retry the same login with the code.
        switchLoginViewModel.otpException.observe(this) { exception ->
            exception ?: return@observe
            OtpUtil.handleOtpError(this, exception.exception, exception.isSupportTrustDevice)
        }
        // The value is destructured as (loginData, isSuccess). A null loginData is ignored, and a
        // logout reported here is treated as the current connection's logout (isCurrent = true).
        switchLoginViewModel.logoutResult.observe(this) { liveResult ->
            val (loginData, isSuccess) = liveResult
            loginData?.let { onHandleLogoutFinish(it, true, isSuccess) }
        }
        // Only a true value shows the dialog; false is ignored.
        switchLoginViewModel.isCurrentLeaved.observe(this) {
            if (it) doShowCurrentIsLeavedAlertDialog()
        }
        initView()
        InsetsHelper.applyWindowInsets(binding.root, InsetsHelper.Direction.ALL)
        if (isSupportOnlineStatus) {
            // An update refreshes just the matching row in the current list, and null updates are
            // skipped.
            onlineStatusViewModel.recordWrapperUpdate.observe(this) {
                if (it == null) return@observe
                mCurrentConnectionsAdapter.notifyItemChangedByHistoryRecord(it.mHistoryRecord)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_all_connections, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Home finishes the activity and still falls through to super. add_connection opens the
        // login screen with no preset data and consumes the event.
        if (item.itemId == android.R.id.home) {
            finish()
        } else if (item.itemId == R.id.add_connection) {
            ActivityUtil.navigateToLoginActivity(
                this,
                null,
                switchLoginViewModel.activityCallBack.loginActivityClass
            )
            return true
        }
        return super.onOptionsItemSelected(item)

    }

    override fun onOtpTextInput(input: String, isTrust: Boolean) {
        // Reuses the LoginData stored in the pending OTP exception: it sets the code and trust
        // choice on that object and starts login again. Input with no pending exception is
        // dropped.
        val exception = switchLoginViewModel.otpException.value ?: return
        exception.loginData.otpCode = input
        exception.loginData.isTrustDevice = isTrust
        switchLoginViewModel.startLogin(exception.loginData)
    }

    override fun onOtpCancel() {
        switchLoginViewModel.cancelLogin()
    }

    private fun initProgressDialog() {
        // One manager per activity; onDestroy releases it.
        mProgressDialogManager = ProgressDialogManager(this)
        // The progress dialog follows isProcessing: it is shown only when the value is true, and
        // hidden when it is false or null. The view model may outlive this activity, so the
        // callback is removed at destroy.
        isProcessingCallback = object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                val isProcessing = switchLoginViewModel.isProcessing.get()
                if (isProcessing == true) {
                    mProgressDialogManager.showProgressDialog()
                } else {
                    mProgressDialogManager.hideProgressDialog()
                }
            }
        }
        switchLoginViewModel.isProcessing.addOnPropertyChangedCallback(isProcessingCallback)
        // Cancelling the spinner cancels the login in the view model, so the request and the
        // dialog end together.
        mProgressDialogManager.setProgressDialogCancelListener {
            // User cancels login.
            switchLoginViewModel.cancelLogin()
        }
    }

    /**
     * Open so that subclasses can replace the dialog shown when isCurrentLeaved turns true.
     */
    open fun doShowCurrentIsLeavedAlertDialog() {
        ActivityUtil.showCurrentIsLeavedAlertDialog(
            this,
            switchLoginViewModel.activityCallBack.loginPortalActivityClass
        )
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so the lists are rebuilt from the store each time the activity
        // becomes visible again.
        initAllHistories()
    }

    override fun onResume() {
        super.onResume()
        if (isSupportQueryHostname || isSupportOnlineStatus) {
            // Polling is given the current list's items as they stand at resume time.
            onlineStatusViewModel.startPollOnlineStatus(mCurrentConnectionsAdapter.items)
        }
    }

    override fun onPause() {
        super.onPause()
        if (isSupportQueryHostname || isSupportOnlineStatus) {
            onlineStatusViewModel.stopPollOnlineStatus()
        }
    }

    protected fun checkOnlineStatusNow() {
        // Does nothing when neither feature is supported. Otherwise it calls startPollOnlineStatus
        // with the current items and then stopPollOnlineStatus right after.
        if (!isSupportQueryHostname && !isSupportOnlineStatus) return
        onlineStatusViewModel.startPollOnlineStatus(mCurrentConnectionsAdapter.items)
        onlineStatusViewModel.stopPollOnlineStatus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            BaseLoginPortalActivity.REQUEST_LOGIN -> {
                // Only a REQUEST_LOGIN result is handled. It needs RESULT_OK, a non-null intent
                // and both parcelable extras, and it returns quietly if any of these is missing.
                if (resultCode != RESULT_OK || data == null) return
                val loginData =
                    data.getParcelableExtra<LoginData>(BaseLoginActivity.EXTRA_LOGIN_DATA)
                val loginSuccessData =
                    data.getParcelableExtra<AuthVo>(BaseLoginActivity.EXTRA_SID_VO)
                if (loginData == null || loginSuccessData == null) return
                // The argument order here is (AuthVo, LoginData), which is the reverse of the
                // local declarations above.
                switchLoginViewModel.onLoginSuccess(loginSuccessData, loginData)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view model may outlive the activity, so the callback is detached here; otherwise it
        // would keep calling a released dialog manager.
        switchLoginViewModel.isProcessing.removeOnPropertyChangedCallback(isProcessingCallback)
        mProgressDialogManager.release()
    }

    // region AllConnectionActivity Callbacks


    override fun onClickCurrent(historyRecord: HistoryRecord) {
        // do nothing
    }


    /**
     * The default ignores history menu items; subclasses override it to act on them.
     */
    override fun onClickHistoryMenuItem(
        menuItem: MenuItem,
        recordWrapper: HistoryRecordWrapper,
    ) {
        // do nothing
    }

    override fun onClickHistoryLogin(historyRecord: HistoryRecord) {
        // Marks the hostname for refresh before the login, so the next read does not reuse a stale
        // cached value.
        if (isSupportQueryHostname) {
            onlineStatusViewModel.refreshHostnameCacheNextTime(historyRecord)
        }
        // Non-recoverable records open the login screen pre-filled with the record's data.
        // Recoverable ones show the spinner and call recoverConnection, and the outcome comes back
        // through the authResult or loginException observers.
        if (!historyRecord.toLoginData().isRecoverable()) {
            ActivityUtil.navigateToLoginActivity(
                this,
                historyRecord.toLoginData(),
                switchLoginViewModel.activityCallBack.loginActivityClass
            )
        } else {
            mProgressDialogManager.showProgressDialog()
            switchLoginViewModel.recoverConnection(historyRecord.toLoginData())
        }
    }

    /**
     * Called after the user trusts the certificate of a failed login;
     * retries the login through the history record of [loginData].
     */
    private fun onReLogin(loginData: LoginData) {
        // Builds a record tagged with this app's service, taken from packageName, so the retry
        // goes through the same path as tapping a history row.
        val synoService = LoginCommon.getSynoService(packageName)
        onClickHistoryLogin(
            HistoryRecord(loginData, synoService)
        )
    }

    override fun onClickCurrentRemove(historyRecord: HistoryRecord) {
        // The removal runs only after the user confirms. removeCurrent looks up the current
        // connection through the view model.
        AlertDialogUtil.showConfirmRemoveRecordAlertDialog(this) {
            removeCurrent()
        }
    }

    /**
     * Shows the logout progress dialog and logs out the current connection
     * once [doTaskBeforeRemoveCurrent] lets the flow proceed.
     */
    private fun removeCurrent() {
        // Returns before any dialog is shown when there is no current login, no base URL or no
        // stored record for it.
        val loginData = switchLoginViewModel.getCurrentLoginData() ?: return
        loginData.baseUrl ?: return
        val historyRecord = mShareHistoryManager.getHistory(loginData) ?: return
        mProgressDialogManager.showLogoutProgressDialog()
        // The hook decides the flow: proceed starts the logout, and cancel only hides the logout
        // spinner shown just above.
        this.doTaskBeforeRemoveCurrent(historyRecord, object : FlowController {
            override fun proceed() {
                logoutCurrent(loginData = loginData)
            }

            override fun cancel() {
                // cancel do nothing, but hide progress dialog
                mProgressDialogManager.hideLogoutProgressDialog()
            }
        })
    }


    /**
     * Subclasses must call proceed or cancel on flowController. Until one of them is called, the
     * logout progress dialog shown by removeCurrent stays visible.
     */
    abstract fun doTaskBeforeRemoveCurrent(
        record: HistoryRecord,
        flowController: FlowController
    )


    /**
     * Please refer to onHandleLogoutFinish
     * @see onHandleLogoutFinish
     */

    private fun logoutCurrent(loginData: LoginData) {
        // The result comes back through the logoutResult observer in onCreate, which calls
        // onHandleLogoutFinish with isCurrent = true.
        switchLoginViewModel.logout(loginData)
    }

    /**
     * Handles both logout success and failure.
     * @see logoutHistory
     */

    private fun onHandleLogoutFinish(
        loginData: LoginData,
        isCurrent: Boolean,
        isSuccess: Boolean,
    ) {
        // Hidden first, so the spinner closes even when the record is no longer in the store and
        // the method returns early.
        mProgressDialogManager.hideLogoutProgressDialog()
        val record = mShareHistoryManager.getHistory(loginData) ?: return
        // A record counts as a web login when its noise field is set; this flag is passed to both
        // subclass hooks.
        val isUseWebLogin = record.noise != null
        // The deprecated hook runs only on success, before the row is removed. The removal below
        // happens whether or not the logout succeeded.
        if (isSuccess) {
            onLogoutSuccess(record, isUseWebLogin)
        }
        removeRecord(record)
        if (isSupportQueryHostname) {
            onlineStatusViewModel.refreshHostnameCacheNextTime(record)
        }
        // Called after the record, its cookie data and its row are removed, for both success and
        // failure.
        onLogoutFinish(record, isCurrent, isSuccess, isUseWebLogin)
        // Removing the current connection always navigates away. Removing a history record
        // navigates to the portal only when the store is then empty; for example, deleting the
        // last of one record goes to the portal even if its logout failed.
        if (isCurrent) {
            ActivityUtil.navigateWhenLogout(
                this,
                switchLoginViewModel.activityCallBack.loginPortalActivityClass
            )
        } else if (mShareHistoryManager.getAllHistory().isEmpty()) {
            ActivityUtil.navigateToLoginPortalActivity(
                this,
                switchLoginViewModel.activityCallBack.loginPortalActivityClass
            )
        }
    }

    /**
     * Kept for older subclasses; it receives only successful logouts.
     */
    @Deprecated("Use onLogoutFinish(record, isCurrent, isSuccess, isUseWebLogin) instead")
    protected open fun onLogoutSuccess(record: HistoryRecord, isUseWebLogin: Boolean) {

    }

    /**
     * Empty by default; this is the hook for subclasses to react to any finished removal.
     */
    protected open fun onLogoutFinish(
        record: HistoryRecord,
        isCurrent: Boolean,
        isSuccess: Boolean,
        isUseWebLogin: Boolean
    ) {

    }

    override fun onClickHistoryRemove(historyRecord: HistoryRecord) {
        // The removal starts only after the user confirms in the dialog.
        AlertDialogUtil.showConfirmRemoveRecordAlertDialog(this) {
            removeHistory(historyRecord)
        }
    }

    /**
     * Shows the logout progress dialog and logs out the history record
     * once [doTaskBeforeRemoveHistory] lets the flow proceed.
     */
    private fun removeHistory(historyRecord: HistoryRecord) {
        // The spinner is shown before the hook runs; the hook's cancel path hides it again.
        mProgressDialogManager.showLogoutProgressDialog()
        this.doTaskBeforeRemoveHistory(historyRecord, object : FlowController {
            override fun proceed() {
                logoutHistory(historyRecord)
            }

            override fun cancel() {
                // cancel do nothing, but hide progress dialog
                mProgressDialogManager.hideLogoutProgressDialog()
            }
        })
    }

    /**
     * do task when remove history just before [FlowController.proceed] or [FlowController.cancel] is called.
     * You can do some work or remove other data when remove history.
     * If there is another request, you should show "your progress dialog" or disable item adapter,
     * then when Callback be called, call [FlowController.proceed] to resume the remove flow,
     * or call [FlowController.cancel] to cancel this remove flow and hide "your progress dialog" or enable item adapter
     * @param flowController FlowController to resume or cancel this remove flow.
     * @param record the record to be removed
     * @see FlowController
     */
    abstract fun doTaskBeforeRemoveHistory(
        record: HistoryRecord,
        flowController: FlowController
    )


    private fun logoutHistory(record: HistoryRecord) {
        // Without cookie data there is no session to log out, so the record is finished at once as
        // a failed, non-current logout and still removed.
        val cookieData = CookieManager.getInstance(applicationContext).getCookieData(record)
        if (cookieData == null) {
            onHandleLogoutFinish(record.toLoginData(), false, false)
        } else {
            // The logout runs in lifecycleScope and its callback reports the result to
            // onHandleLogoutFinish with isCurrent = false.
            LogoutUtil.doLogout(
                record = record,
                cookieData = cookieData,
                context = applicationContext,
                scope = lifecycleScope
            ) { isSuccess -> onHandleLogoutFinish(record.toLoginData(), false, isSuccess) }
        }
    }

    private fun removeRecord(historyRecord: HistoryRecord?) {
        historyRecord ?: return
        // The first adapter that contains the record is chosen. A record found in neither the
        // current nor the history adapter is removed from the other list without a check.
        when {
            mCurrentConnectionsAdapter.contain(historyRecord) -> {
                mCurrentConnectionsAdapter.remove(historyRecord)
                updateCurrentConnectionsTitle()
            }

            mHistoryConnectionsAdapter.contain(historyRecord) -> {
                mHistoryConnectionsAdapter.remove(historyRecord)
                updateHistoryConnectionsTitle()
            }

            else -> {
                mOtherConnectionsAdapter.remove(historyRecord)
                updateOtherConnectionsTitle()
            }
        }
        // The cookie data and the stored history are removed after the UI update, so the next
        // initAllHistories no longer sees the record.
        CookieManager.getInstance(applicationContext).removeCookieData(historyRecord)
        mShareHistoryManager.deleteHistory(historyRecord)
    }

    private fun updateCurrentConnectionsTitle() {
        // The title and its list are hidden together when the adapter is empty.
        val visibility =
            if (mCurrentConnectionsAdapter.getItemCount() != 0) View.VISIBLE else View.GONE
        binding.currentConnectionsTitle.visibility = visibility
        binding.currentConnectionsRecyclerView.visibility = visibility
    }

    private fun updateHistoryConnectionsTitle() {
        val visibility =
            if (mHistoryConnectionsAdapter.getItemCount() != 0) View.VISIBLE else View.GONE
        binding.historyConnectionsTitle.visibility = visibility
        binding.historyConnectionsRecyclerView.visibility = visibility
    }

    private fun updateOtherConnectionsTitle() {
        val visibility =
            if (mOtherConnectionsAdapter.getItemCount() != 0) View.VISIBLE else View.GONE
        // Only the title's visibility follows the count here; the block itself is left to the
        // user's toggle.
        binding.otherConnectionTitle.visibility = visibility
        // Expand it when it is the only non-empty list
        if (visibility == View.VISIBLE &&
            mCurrentConnectionsAdapter.getItemCount() == 0 &&
            mHistoryConnectionsAdapter.getItemCount() == 0
        ) {
            // With 0 current, 0 history and, say, 2 other records, the block opens and the title
            // shows the collapse icon. Otherwise the block keeps its current state.
            binding.otherConnectionsBlock.visibility = View.VISIBLE
            binding.otherConnectionTitle.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_collapse,
                0
            )
        }
    }

    // endregion

    private fun initView() {
        // Creates the binding, so it must come before the toolbar and list setup below.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_all_connection_sa)
        val rootView = window.decorView.rootView
        initToolbar()
        KeyboardUtil.hideKeyboard(rootView)
        // A single divider instance is shared by all three lists.
        val divider = DividerItemDecoration(this, R.drawable.connection_divider)
        initCurrentConnectionsRecycleView(divider)
        initHistoryConnectionsRecycleView(divider)
        initOtherConnectionsRecyclerView(divider)
    }

    private fun initCurrentConnectionsRecycleView(itemDecoration: RecyclerView.ItemDecoration) {
        binding.currentConnectionsRecyclerView.apply {
            adapter = mCurrentConnectionsAdapter
            addItemDecoration(itemDecoration)
            layoutManager = LinearLayoutManager(context)
            isNestedScrollingEnabled = false
            // With no item animator, notifyItemChanged calls from status updates and badge
            // refreshes redraw the current rows without a change animation.
            itemAnimator = null
        }
    }

    private fun initHistoryConnectionsRecycleView(itemDecoration: RecyclerView.ItemDecoration) {
        binding.historyConnectionsRecyclerView.apply {
            adapter = mHistoryConnectionsAdapter
            addItemDecoration(itemDecoration)
            layoutManager = LinearLayoutManager(context)
            isNestedScrollingEnabled = false
        }
    }

    private fun initOtherConnectionsRecyclerView(itemDecoration: RecyclerView.ItemDecoration) {
        binding.otherConnectionsRecyclerView.apply {
            adapter = mOtherConnectionsAdapter
            addItemDecoration(itemDecoration)
            layoutManager = LinearLayoutManager(context)
            isNestedScrollingEnabled = false
        }

        // Both the icon and the animation are chosen from the block's visibility at click time.
        // The listener itself never sets the block's visibility.
        binding.otherConnectionTitle.setOnClickListener {
            // Toggle RecyclerView visibility and drawableRight
            val otherConnectionsBlock = binding.otherConnectionsBlock
            binding.otherConnectionTitle.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                if (otherConnectionsBlock.visibility == View.VISIBLE)
                    R.drawable.ic_expand
                else
                    R.drawable.ic_collapse,
                0
            )
            otherConnectionsBlock.startAnimation(
                if (otherConnectionsBlock.visibility == View.VISIBLE)
                    otherConnectionsBlock.getCollapseAnimation()
                else otherConnectionsBlock.getExpandAnimation()
            )
        }
    }

    private fun initToolbar() {
        val toolbar = binding.toolbar
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
    }

    /**
     * Called when the user declines the certificate in the login error dialog; empty by default.
     */
    open fun onCertificateUnTrust() {

    }

    open fun onHandleLoginFail(exception: Exception, loginData: LoginData?) {
        // The spinner is hidden before the error is shown, because the login that showed it has
        // ended.
        mProgressDialogManager.hideProgressDialog()
        val certificateManageActivityClass =
            switchLoginViewModel.activityCallBack.certificateManageActivityClass
        val loginActivityClass = switchLoginViewModel.activityCallBack.loginActivityClass
        // The host is null when loginData or its baseUrl is null, and that null is passed to
        // isQuickConnectId.
        val host = loginData?.baseUrl?.host
        RelayUtil.isQuickConnectId(host).let { isQCId ->
            val isCertificateUnTrust =
                switchLoginViewModel.checkResultCode.value == 24577
            LoginErrorUtil.showError(
                this,
                exception,
                isQCId,
                isCertificateUnTrust,
                true,
                object : AbstractCertificateUtil.CallBack {
                    override fun trust() {
                        // Retrying needs the failed login's data, so trusting a certificate does
                        // nothing when it is null.
                        loginData ?: return
                        onReLogin(loginData = loginData)
                    }

                    override fun unTrust() {
                        onCertificateUnTrust()
                    }
                },
                loginData,
                certificateManageActivityClass,
                loginActivityClass
            )
        }
    }


    /**
     * Builds three fresh lists from the store, then fills each adapter and updates its title. The
     * other list's title is updated last because it reads the current and history counts.
     */
    @Synchronized // Prevent multiple threads from updating the lists simultaneously
    internal fun initAllHistories() {
        val currentConnections: MutableList<HistoryRecordWrapper> =
            ArrayList()
        val historyConnections: MutableList<HistoryRecordWrapper> =
            ArrayList()
        val otherConnections: MutableList<HistoryRecordWrapper> =
            ArrayList()

        val list: List<HistoryRecord> = mShareHistoryManager.getAllHistory()
        initConnections(list, currentConnections, historyConnections, otherConnections)
        mCurrentConnectionsAdapter.addAll(currentConnections)
        updateCurrentConnectionsTitle()
        mHistoryConnectionsAdapter.addAll(historyConnections)
        updateHistoryConnectionsTitle()
        mOtherConnectionsAdapter.addAll(otherConnections)
        updateOtherConnectionsTitle()
    }

    /**
     * Each record goes to the first matching bucket. A record equal to the current one goes first
     * in the current list, with isCurrentConnection set. A record with cookie data is appended to
     * the current list. A record with another app's service goes to the other list when
     * switch-account is supported. Anything else goes to history.
     */
    private fun initConnections(
        allRecords: List<HistoryRecord>,
        currentConnections: MutableList<HistoryRecordWrapper>,
        historyConnections: MutableList<HistoryRecordWrapper>,
        otherConnections: MutableList<HistoryRecordWrapper>
    ) {
        val cookieManager = CookieManager.getInstance(applicationContext)
        val isSupportSwitchAccount = PackageUtil.isSupportSwitchAccount(this)

        // Get Information
        val currentLoginData = switchLoginViewModel.getCurrentLoginData()
        // When there is no current login, currentRecord is null, the first branch cannot match,
        // and every record is sorted by the remaining checks.
        val currentRecord = mShareHistoryManager.getHistory(currentLoginData)

        // Initial each list
        for (record in allRecords) {
            if (currentRecord == record) {
                currentConnections.add(
                    0,
                    HistoryRecordWrapper(
                        record,
                        getRecordBadgeNumber(record),
                        /* isCurrentConnection = */ true,
                        getCurrentRecordColor(record),
                        getHostname(record),
                        if (isSupportOnlineStatus) onlineStatusViewModel.getStatusFromCache(record) else null
                    )
                )
            } else if (cookieManager.getCookieData(record) != null) {
                currentConnections.add(
                    HistoryRecordWrapper(
                        record,
                        getRecordBadgeNumber(record),
                        /* isCurrentConnection = */ false,
                        getRecordAvatarColor(record),
                        getHostname(record),
                        if (isSupportOnlineStatus) onlineStatusViewModel.getStatusFromCache(record) else null
                    )
                )
            } else if (isSupportSwitchAccount &&
                record.getService() != LoginCommon.getSynoService(packageName)
            ) {
                // Other-app records get a fixed grey avatar and badge 0. No hostname or status is
                // passed for them.
                val greyColor = ContextCompat.getColor(
                    applicationContext,
                    R.color.avatarColorUnable
                )
                otherConnections.add(
                    HistoryRecordWrapper(
                        record,
                        0,
                        /* isCurrentConnection = */ false,
                        greyColor
                    )
                )
            } else {
                // History rows carry a hostname but no online status; only current rows pass a
                // cached status.
                historyConnections.add(
                    HistoryRecordWrapper(
                        record,
                        getRecordBadgeNumber(record),
                        /* isCurrentConnection = */ false,
                        getRecordAvatarColor(record),
                        getHostname(record)
                    )
                )
            }
        }
    }

    /**
     * Colour for non-current rows. By default it comes from the account name, so the same account
     * keeps the same colour.
     */
    open fun getRecordAvatarColor(record: HistoryRecord): Int {
        return AvatarColorUtil.getAvatarColor(record.account, this)
    }

    /**
     * A separate hook for the current row's colour; by default it uses the same account-based
     * colour as other rows.
     */
    open fun getCurrentRecordColor(record: HistoryRecord): Int {
        return AvatarColorUtil.getAvatarColor(record.account, this)
    }

    /**
     * get synology Message Number for the customized AllConnectionActivity<br></br>
     * this will be called every time when update HistoryRecords
     */
    open fun getRecordBadgeNumber(record: HistoryRecord): Int {
        // Returns 0 unless overridden. It is called for every current and history record in
        // initConnections and again in updateAllBadgeNumber.
        return 0
    }

    open fun getHostname(record: HistoryRecord): String? {
        // The cached value is read only when hostname queries are supported; otherwise rows show
        // no hostname.
        return if (isSupportQueryHostname) {
            onlineStatusViewModel.getHostnameFromCache(record)
        } else {
            null
        }
    }

    /**
     * Shares the activity's monitor with initAllHistories. It recomputes badges for the current
     * and history lists only, updates the wrappers in place and notifies just the positions whose
     * number changed.
     */
    @Synchronized
    fun updateAllBadgeNumber() {
        mCurrentConnectionsAdapter.items.forEachIndexed { position, item ->
            val badgeNumber = getRecordBadgeNumber(item.mHistoryRecord)
            if (badgeNumber != item.mBadgeNumber) {
                item.mBadgeNumber = badgeNumber
                mCurrentConnectionsAdapter.notifyItemChanged(position)
            }
        }
        mHistoryConnectionsAdapter.items.forEachIndexed { position, item ->
            val badgeNumber = getRecordBadgeNumber(item.mHistoryRecord)
            if (badgeNumber != item.mBadgeNumber) {
                item.mBadgeNumber = badgeNumber
                mHistoryConnectionsAdapter.notifyItemChanged(position)
            }
        }
    }

    fun getHistoryRecordWrapper(historyRecord: HistoryRecord): HistoryRecordWrapper? {
        // Searches the current, history and other lists in that order and returns the first
        // wrapper whose record is equal; it returns null when none matches.
        mCurrentConnectionsAdapter.items.find { it.mHistoryRecord == historyRecord }
            ?.let { return it }
        mHistoryConnectionsAdapter.items.find { it.mHistoryRecord == historyRecord }
            ?.let { return it }
        mOtherConnectionsAdapter.items.find { it.mHistoryRecord == historyRecord }
            ?.let { return it }
        return null
    }

    /**
     * A public entry point that runs the private onReLogin path with the given login data.
     */
    fun testOnReLogin(loginData: LoginData) {
        onReLogin(loginData = loginData)
    }
}
