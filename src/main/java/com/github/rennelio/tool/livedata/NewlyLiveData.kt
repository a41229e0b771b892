/*
 * Extends MutableLiveData so that, when newly is true, observers are grouped by ViewModelStore and
 * each group shares one delivery flag. setValue clears every flag, and the first active observer
 * in a group to see the value sets the flag again, so each group gets each new value once. With
 * newly false it acts as plain LiveData, and subscribing must go through observerActivity or
 * observerFragment because observe is blocked.
 */
package com.github.rennelio.tool.livedata

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStore

/**
 * 实现 [LiveData] 的根据ViewModel共享下新的订阅者才能收到新消息
 * ViewModel通过Activity或者Fragment获取，拥有者销毁，ViewModel就会被销毁，
 */
public class NewlyLiveData<T>(private val newly: Boolean) : MutableLiveData<T>() {

    /**
     * Keyed by the identity hash of a ViewModelStore; true means that store already took the
     * latest value; initialized only when newly is true.
     */
    private lateinit var observers: HashMap<Int, Boolean>

    init {
        if (newly) {
            observers = HashMap(3)
        }
    }

    /**
     * 订阅所有者是Activity时需要使用本方法
     * 注：所订阅的Activity销毁后，该Observer会自动取消订阅
     */
    public fun observerActivity(activity: FragmentActivity, observer: Observer<in T>) {
        if (newly) {
            observeNewly(activity.viewModelStore, activity, observer)
        } else {
            super.observe(activity, observer)
        }
    }

    /**
     * 订阅所有者是Fragment时需要使用本方法，是 Fragment.viewLifecycleOwner 所以Owner是View的销毁周期
     * 注：所订阅的Fragment销毁后，该Observer会自动取消订阅
     */
    public fun observerFragment(fragment: Fragment, observer: Observer<in T>) {
        if (newly) {
            // This is the view's lifecycle, so subscribe only once the fragment's view exists.
            observeNewly(fragment.viewModelStore, fragment.viewLifecycleOwner, observer)
        } else {
            super.observe(fragment.viewLifecycleOwner, observer)
        }
    }

    /**
     * 仅仅为了确定使用方使用了 observerActivity 或者 observerFragment
     * 所以在方法上加了废弃警告
     */
    @Deprecated(message = "Unsupported", replaceWith = ReplaceWith(""))
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // The class's own methods call super.observe, so only outside callers reach this throw.
        throw UnsupportedOperationException("Use observerActivity or observerFragment instead")
    }

    override fun setValue(value: T) {
        if (newly) {
            for (entry in observers.entries) {
                entry.setValue(false)
            }
        }
        super.setValue(value)
    }

    /**
     * 同一个ViewModelStore下的订阅者共享一个标记，每个新值只分发一次
     */
    private fun observeNewly(viewModelStore: ViewModelStore, owner: LifecycleOwner, observer: Observer<in T>) {

        val storeId = System.identityHashCode(viewModelStore)

        // A store seen for the first time starts at true, so the value already held is not
        // replayed to it.
        if (observers[storeId] == null) {
            observers[storeId] = true
        }

        // Example: two observers in one store and setValue(x) sets the flag to false; the first
        // wrapper to run flips it to true and delivers x, and the second sees true and skips.
        super.observe(owner, Observer { value ->
            if (observers[storeId] == false) {
                observers[storeId] = true
                observer.onChanged(value)
            }
        })
    }

}
