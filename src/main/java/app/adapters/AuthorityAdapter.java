/*
 * Shows one row per ActivatableAuthority, with its name, a portal button and a nested list of its
 * permits. bindPermits filters the shared permits array down to the authority's own entries by
 * authorityCode and hands them to a new PermitListAdapter. The portal button starts
 * ObraTraWebActivity with the authority's portal URL, code and type code as extras.
 */
package app.adapters;

import app.databinding.ItemAuthorityBinding;

import kotlin.collections.CollectionsKt;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.activity.ObraTraWebActivity;
import com.obratra.android.objects.ActivatableAuthority;
import com.obratra.android.objects.ActivatablePermit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class AuthorityAdapter extends RecyclerView.Adapter {
   private final ActivatableAuthority[] authorities;
   private final ActivatablePermit[] permits;

   public AuthorityAdapter(ActivatableAuthority[] authorities, ActivatablePermit[] permits) {
      super();
      this.authorities = authorities;
      this.permits = permits;
   }

   // Collects the permits that belong to the given authority
   private final List permitsForAuthority(ActivatablePermit[] permits, ActivatableAuthority authority) {
      // A linear scan that keeps array order. Because Objects.equals is used, a null authorityCode
      // matches a null authority code. For example, permits with codes A, B, A and an authority
      // with code A give the first and third permits.
      Collection matching = new ArrayList<>();
      for (ActivatablePermit permit : permits) {
         if (Objects.equals(permit.authorityCode, authority.getAuthorityCode())) {
            matching.add(permit);
         }
      }
      return CollectionsKt.toList(matching);
   }

   @Override
   public int getItemCount() {
      // authorities must be non-null; unlike permits, it has no null check.
      return this.authorities.length;
   }

   public void bindAuthority(AuthorityAdapter.AuthorityViewHolder holder, int position) {
      holder.bindAuthority(this.authorities[position]);
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      this.bindAuthority((AuthorityAdapter.AuthorityViewHolder)holder, position);
   }

   @Override
   public AuthorityAdapter.AuthorityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      ItemAuthorityBinding binding = ItemAuthorityBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
      return new AuthorityAdapter.AuthorityViewHolder(binding);
   }

   public final class AuthorityViewHolder extends RecyclerView.ViewHolder {
      private final ItemAuthorityBinding binding;

      public AuthorityViewHolder(ItemAuthorityBinding binding) {
         super(binding.getRoot());
         this.binding = binding;
      }

      public final void bindAuthority(ActivatableAuthority authority) {
         this.binding.authorityNameText.setText(authority.getAuthorityName());
         // The holder and authority are captured now, so each click opens the portal for the
         // authority most recently bound to this row.
         this.binding.portalButton.setOnClickListener(view -> openPortal(this, authority, view));
         this.bindPermits(authority);
      }

      private static final void openPortal(AuthorityAdapter.AuthorityViewHolder holder, ActivatableAuthority authority, View view) {
         holder.launchPortal(authority.getAuthorityCode(), authority.getPortalUrl(), authority.getTypeCode());
      }

      private final void bindPermits(ActivatableAuthority authority) {
         ActivatablePermit[] permits = AuthorityAdapter.this.permits;
         // With a null or empty permits array, the nested list is left untouched.
         if (permits != null && permits.length != 0) {
            List authorityPermits = AuthorityAdapter.this.permitsForAuthority(permits, authority);
            // A fresh layout manager and adapter are set on every bind, so the nested list shows
            // exactly the filtered permits of the current authority.
            this.binding.permitRecyclerView.setLayoutManager(new LinearLayoutManager(this.binding.getRoot().getContext()));
            this.binding.permitRecyclerView.setAdapter(new PermitListAdapter(authorityPermits));
         }

      }

      private final void launchPortal(String authorityCode, String portalUrl, String typeCode) {
         Context context = this.binding.getRoot().getContext();
         // The three extras carry the portal URL, authority code and type code under the
         // "obratra.intent.extra" keys, and the row view's context starts the activity.
         Intent intent = (new Intent(context, ObraTraWebActivity.class)).putExtra("obratra.intent.extra.PORTAL_URL", portalUrl).putExtra("obratra.intent.extra.AUTHORITY_CODE", authorityCode).putExtra("obratra.intent.extra.TYPE_CODE", typeCode);
         context.startActivity(intent);
      }
   }
}
