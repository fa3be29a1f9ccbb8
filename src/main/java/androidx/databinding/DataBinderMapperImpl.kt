package androidx.databinding

import android.view.View
import com.zalvono.dscam.R
import com.zalvono.sylibx.login.ui.databinding.FragmentLoginAddressBinding
import com.zalvono.sylibx.login.ui.databinding.FragmentLoginDsm6Binding
import com.zalvono.sylibx.switchaccount.core.databinding.ActivityAllConnectionSaBinding

/**
 * What the data binding compiler would generate for this app: DataBindingUtil (inflate,
 * setContentView) asks it for the binding of a layout. The app's data binding layouts and their
 * bindings are written out by hand.
 */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.fragment_login_address -> FragmentLoginAddressBinding(bindingComponent, view)
            R.layout.fragment_login_dsm_6 -> FragmentLoginDsm6Binding(bindingComponent, view)
            R.layout.activity_all_connection_sa -> ActivityAllConnectionSaBinding(bindingComponent, view)
            else -> null
        }

    override fun getDataBinder(bindingComponent: DataBindingComponent?, views: Array<out View>?, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?) = 0

    override fun convertBrIdToString(localId: Int): String? = null
}

/** What the data binding compiler would generate: the binding adapters of the app; it has none. */
interface DataBindingComponent

/** A data binding written out by hand: its views are bound in code, so the generated machinery has nothing to do. */
abstract class PlainDataBinding(bindingComponent: DataBindingComponent?, root: View) : ViewDataBinding(bindingComponent, root, 0) {
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
    override fun setVariable(variableId: Int, value: Any?) = false
    override fun executeBindings() {}
    override fun invalidateAll() {}
    override fun hasPendingBindings() = false
}
