/*
 * Shows certificate templates in a pager, one page per item. Each page is inflated from
 * pager_item_company_certificate and filled by CertificateHolder with price, end date, usage text
 * and a Glide-loaded background. setCertificates replaces the whole list and triggers a full
 * redraw. Tapping a page passes the tapped view and its adapter position to the listener given at
 * construction.
 */
package net.garnetix.adapter.certificate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.adapter.RecyclerPagerAdapter
import net.garnetix.listener.SimpleItemClickListener
import net.garnetix.model.CertificateTemplate

class CertificateCompanyPagerAdapter(listener: SimpleItemClickListener) :
    RecyclerPagerAdapter<CertificateCompanyPagerAdapter.CertificateHolder?>(), CertificatesAdapter {
    /**
     * The list backing every position and count, swapped by setCertificates.
     */
    var items: ArrayList<CertificateTemplate> = ArrayList()
    var itemClick: SimpleItemClickListener

    init {
        itemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CertificateHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.pager_item_company_certificate, parent, false)
        return CertificateHolder(view)
    }

    override fun onBindViewHolder(holder: CertificateHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * No per-item change handling is done here.
     */
    override fun onNotifyItemChanged(viewHolder: ViewHolder) {}
    override fun setCertificates(certificateArrayList: List<CertificateTemplate>) {
        // The argument must really be an ArrayList, otherwise this cast throws ClassCastException.
        // The caller's list is stored by reference, not copied.
        this.items = certificateArrayList as ArrayList<CertificateTemplate>
        notifyDataSetChanged()
    }

    override fun addCertificates(certificateArrayList: ArrayList<CertificateTemplate>) {
        TODO("Not yet implemented")
    }


    inner class CertificateHolder(itemView: View) : ViewHolder(itemView), View.OnClickListener {
        /**
         * The page's root view, which receives the click listener and scopes the Glide request.
         */
        private var view: View? = itemView
        private val background: ImageView = itemView.findViewById(R.id.background)
        private val tvUsedFor: TextView = itemView.findViewById(R.id.tvUsedFor)
        private val tvPrice: TextView = itemView.findViewById(R.id.tvPrice)
        private val tvDate: TextView = itemView.findViewById(R.id.tvDate)

        fun bind(item: CertificateTemplate) {
            loadBackground(item)

            // Set again on every bind, so a recycled holder reports the position of its current
            // item.
            view?.setOnClickListener(this)

            tvPrice.text = item.uIPrice
            tvDate.text = item.uIDateTo
            tvUsedFor.text = item.uIUsedFor
        }

        private fun loadBackground(item: CertificateTemplate) {
            // Shows the placeholder until the image loads. The corner radius is 10 dp converted to
            // pixels, so a density of 3 gives 30 px.
            val options = RequestOptions()
                .placeholder(R.drawable.certificate_bg)
                .transform(CenterCrop())
                .transform(RoundedCorners((10 * Garnetix.density).toInt()))

            view?.let {
                Glide.with(it)
                    .load(item.backgroundTemplate)
                    .apply(options)
                    .into(background)
            }
        }

        override fun onClick(v: View) {
            itemClick.onItemClick(v, adapterPosition)
        }

    }
}
