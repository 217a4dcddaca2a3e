package com.lanbenix.billing

import android.util.Log
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A LiveData class that represents a single event.
 *
 * This class is useful for representing actions or events that should be handled only once,
 * such as navigation or showing a message. Once the event is consumed by an observer,
 * it will not be delivered to that observer again.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    /**
     * Flag to track whether the latest event has been handled and consumed.
     */
    private val pending = AtomicBoolean(false)

    /**
     * Registers an observer to this LiveData and listens for events that have not been handled yet.
     *
     * Only one observer will be notified of an event; if observers are already active,
     * a warning is logged. Null values are not delivered.
     *
     * @param owner The [LifecycleOwner] associated with this observer.
     * @param observer The [Observer] that will receive unhandled events.
     */
    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // This only logs. Every wrapper shares one pending flag, so the first wrapper to run
        // clears it and the others skip that value.
        if (hasActiveObservers()) {
            Log.w(
                TAG,
                "Multiple observers registered but only one will be notified of changes."
            )
        }
        // Wraps the observer so that it only gets values set after it was pending. A value already
        // handled is not delivered again when observation restarts.
        super.observe(owner, Observer { t ->
            if (t != null) {
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t)
                }
            }
        })
    }

    /**
     * Sets the value of the event and notifies active observers.
     *
     * The value is marked as pending so that it is delivered only once.
     *
     * @param value The value of type [T] to set as the event.
     */
    override fun setValue(value: T?) {
        // The flag must be set before super.setValue(), which dispatches to active observers
        // synchronously, and they read the flag.
        pending.set(true)
        super.setValue(value)
    }

    /**
     * Posts an event to be set on the main thread.
     *
     * The value is marked as pending before posting it to ensure
     * it behaves as a single event.
     *
     * @param value The value of type [T] to post as the event.
     */
    @MainThread
    override fun postValue(value: T?) {
        // The flag is set at once on the calling thread, while dispatch happens later on the main
        // thread.
        pending.set(true)
        super.postValue(value)
    }

    /**
     * Sets the event with a null value.
     *
     * This is a convenience method for triggering events without passing data.
     */
    fun call() {
        value = null
    }

    /**
     * Posts an event with a null value.
     */
    @MainThread
    fun callAsync() {
        postValue(null)
    }

    companion object {
        private const val TAG = "SingleLiveEvent"
    }
}
