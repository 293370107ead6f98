/*
 * Shows MspCustomer entries in a RecyclerView, with one inflated row per customer showing its
 * name. onCreateViewHolder builds each MspCustomerViewHolder, and onBindViewHolder fills it from
 * customerList. Row taps go to the one shared onClickListener.
 */
package com.talrazo.android.agent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList

class MspCustomerListAdapter(val customerList:ArrayList<MspCustomer>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Must be set through setClickListener before any row is tapped, or reading it throws.
     */
    lateinit var onClickListener: ClickListener

    inner class MspCustomerViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val customerName: TextView =itemView.findViewById(R.id.customer_name)
        fun bind(mspCustomer: MspCustomer, position: Int) {
            customerName.text = mspCustomer.customerName
            // The position is captured when the row is bound, not read at click time.
            itemView.setOnClickListener() { onClickListener.itemClicked(itemView, position) }
        }
    }

    fun setClickListener(clicklistener:ClickListener){
        this.onClickListener = clicklistener
    }

    override fun getItemCount(): Int {
        return customerList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself.
        val customerListItemView = layoutInflater.inflate(R.layout.msp_customer_list_item_single, parent, false)

        return MspCustomerViewHolder(customerListItemView)
    }

    /**
     * The cast holds because onCreateViewHolder only creates MspCustomerViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as MspCustomerViewHolder).bind(customerList.get(position), position)
    }



}
