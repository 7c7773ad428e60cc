/*
 * Carries a contract's identity and pricing fields. In a Parcel the whole object travels as one
 * JSON string, and createFromParcel rebuilds a new object from it.
 */
package com.peltalix.www.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** A tradable contract as listed by the market lists; parcelled as its JSON form. */
class ExchangeBean(
    var contractCode: String? = null,
    var contractId: String? = null,
    var contractName: String? = null,
    var productCode: String? = null,
    var productName: String? = null,
    var exchangeId: String? = null,
    var exchangeName: String? = null,
    var isMainConnection: Int = 0,
    var tickSize: String = "1",
    var precisions: Int = 0,
    var option: Boolean = false,
) : Parcelable {
    /**
     * This property has no backing field, so Gson writes only option.
     */
    val isOption get() = option

    override fun describeContents() = 0
    /**
     * A new field is parcelled with no change here, because Gson reads all fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ExchangeBean> {
            override fun createFromParcel(p: Parcel): ExchangeBean = Gson().fromJson(p.readString(), ExchangeBean::class.java)
            override fun newArray(size: Int) = arrayOfNulls<ExchangeBean>(size)
        }
    }
}
