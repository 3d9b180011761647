/*
 * Shows the account tab: a header with nickname and id, favorite and browse counts, and a security
 * section. Every state comes from the local session and stores through paint(), which is the only
 * place visibility is decided. onResume paints local data at once, pulls favorites, then fetches
 * the remote profile on a background thread. The reply is applied only if the view, the session
 * and a generation counter are unchanged. onStop and onDestroyView bump that counter and clear the
 * workbench permission, so late replies are dropped.
 */
package com.braririo.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.braririo.app.R
import com.braririo.app.data.AccountDeletionStore
import com.braririo.app.data.CatalogApi
import com.braririo.app.data.FavStore
import com.braririo.app.data.FavSync
import com.braririo.app.data.RecentGames
import com.braririo.app.data.SessionStore
import com.braririo.app.databinding.FragmentMeBinding
import kotlin.concurrent.thread

/**
 * "我的" tab. Without a remote session the login shortcut lives in the header,
 * while security actions stay hidden. Deletion status remains visible while a
 * deletion request is pending.
 */
class MeFragment : Fragment() {

    private var _binding: FragmentMeBinding? = null
    /**
     * Throws between onDestroyView and the next onCreateView, so asynchronous callbacks check
     * _binding before touching views.
     */
    private val binding get() = _binding!!
    private lateinit var session: SessionStore
    private lateinit var favs: FavStore
    private lateinit var recent: RecentGames
    /**
     * Bumped by onResume, onStop and onDestroyView; a profile reply applies only if the value it
     * captured still matches. Example: resume sets 1, stop sets 2, and the reply carrying 1 is
     * ignored.
     */
    private var profileGeneration = 0
    /**
     * Set true only by a successful profile reply and reset on each resume, stop and destroy, so
     * the workbench entry stays hidden until the server confirms it again.
     */
    private var supportAllowed = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentMeBinding.inflate(inflater, container, false)
        session = SessionStore(requireContext())
        favs = FavStore(requireContext())
        recent = RecentGames(requireContext())
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        PzIcons.round(binding.avatar, 28f)
        binding.profile.setOnClickListener {
            // paint() also makes the header non-clickable when signed in; this check keeps
            // signed-in taps from reopening login.
            if (!session.remote) startActivity(LoginActivity.intent(requireContext()))
        }
        binding.login.setOnClickListener { startActivity(LoginActivity.intent(requireContext())) }
        binding.uidRow.setOnClickListener { copyUid() }
        binding.favorites.setOnClickListener { startActivity(CollectionActivity.intent(requireContext())) }
        binding.recent.setOnClickListener { MainActivity.openTab(requireContext(), MainActivity.TAB_BUY) }
        binding.contact.setOnClickListener { startActivity(ContactActivity.intent(requireContext())) }
        binding.support.setOnClickListener { SupportActivity.open(requireContext()) }
        binding.supportWorkbench.setOnClickListener {
            startActivity(SupportActivity.intent(requireContext(), true))
        }
        binding.help.setOnClickListener {
            startActivity(HelpCenterActivity.intent(requireContext()))
        }
        binding.about.setOnClickListener {
            startActivity(AboutActivity.intent(requireContext()))
        }
        binding.password.setOnClickListener {
            startActivity(PasswordChangeActivity.intent(requireContext()))
        }
        binding.recoveryEmail.setOnClickListener {
            startActivity(RecoveryEmailActivity.intent(requireContext(), true))
        }
        binding.deleteAccount.setOnClickListener {
            startActivity(AccountDeletionActivity.intent(requireContext()))
        }
        binding.deletionStatus.setOnClickListener {
            // Opens the first pending deletion request by its operation id and does nothing when
            // none is pending.
            AccountDeletionStore.pending(requireContext()).firstOrNull()?.let { request ->
                startActivity(AccountDeletionActivity.intent(requireContext(), request.proof.operationId))
            }
        }
        binding.logout.setOnClickListener {
            // The token is read before logout() so the background call receives the token of the
            // session being ended. Local state is cleared and repainted without waiting for the
            // server.
            val token = session.token
            session.logout()
            paint()
            thread { CatalogApi.logoutRemote(token) }
        }
    }

    override fun onResume() {
        super.onResume()
        val generation = ++profileGeneration
        supportAllowed = false
        paint()
        // The callback may run after the view is gone, so it repaints only while the binding
        // exists and the fragment is added.
        FavSync.pull(favs, session) { if (_binding != null && isAdded) paint() }

        // Captured before the thread starts so the reply is checked against, and re-logged into,
        // the same session that asked for it.
        val snapshot = session.snapshot()
        val accessToken = session.token
        // Guests get no profile fetch, so supportAllowed stays false.
        if (!session.remote) return
        thread {
            // A null reply ends quietly and leaves the local session and current painting as they
            // are.
            val profile = CatalogApi.me() ?: return@thread
            activity?.runOnUiThread {
                // Drops the reply if the view is gone, the fragment was detached, the session
                // changed, or a later resume, stop or destroy bumped the generation.
                if (_binding == null || !isAdded || !session.isCurrent(snapshot) || profileGeneration != generation) {
                    return@runOnUiThread
                }
                if (!profile.ok) {
                    session.logout()
                    Toast.makeText(requireContext(), R.string.login_expired, Toast.LENGTH_SHORT).show()
                } else {
                    // Refreshes the stored nickname, falling back to the username when the
                    // nickname is empty.
                    session.loginRemote(
                        accessToken,
                        profile.userId,
                        profile.nickname.ifEmpty { profile.username },
                    )
                    supportAllowed = profile.capabilities.workbench
                }
                paint()
            }
        }
    }

    private fun paint() {
        binding.nick.text = if (session.remote) session.nickname
            else getString(R.string.me_guest)
        binding.uid.text = if (session.remote) getString(R.string.me_uid, session.userId)
            else getString(R.string.account_profile_guest)
        binding.profile.isClickable = !session.remote
        binding.uidCopy.visibility = if (session.remote) View.VISIBLE else View.GONE
        binding.uidRow.isClickable = session.remote
        binding.login.visibility = if (session.remote) View.GONE else View.VISIBLE
        binding.supportWorkbench.visibility =
            if (session.remote && supportAllowed) View.VISIBLE else View.GONE

        // The section stays visible for a guest with a pending deletion, but only the deletion
        // status row shows, because the security actions and logout require a remote session.
        val hasDeletion = AccountDeletionStore.pending(requireContext()).isNotEmpty()
        binding.accountSecurity.visibility =
            if (session.remote || hasDeletion) View.VISIBLE else View.GONE
        listOf(binding.securityActions, binding.logout).forEach {
            it.visibility = if (session.remote) View.VISIBLE else View.GONE
        }
        binding.deletionStatus.visibility = if (hasDeletion) View.VISIBLE else View.GONE
        binding.legacyNotice.visibility =
            if (favs.hasVisibleLegacy() || recent.hasVisibleLegacy()) View.VISIBLE else View.GONE

        val favoriteCount = favs.entries().size
        binding.statFavValue.text = favoriteCount.toString()
        binding.favorites.contentDescription = getString(R.string.account_favorites_count, favoriteCount)
        binding.statBrowseValue.text = recent.ids().size.toString()
    }

    private fun copyUid() {
        // The row is already non-clickable for guests; this guard also covers direct calls.
        if (!session.remote) return
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("uid", session.userId))
        Toast.makeText(requireContext(), R.string.me_id_copied, Toast.LENGTH_SHORT).show()
    }

    override fun onStop() {
        profileGeneration++
        supportAllowed = false
        // paint() is not called here, so the entry is hidden directly; the safe call handles an
        // already-released binding.
        _binding?.supportWorkbench?.visibility = View.GONE
        super.onStop()
    }

    override fun onDestroyView() {
        profileGeneration++
        supportAllowed = false
        // Releasing the binding is what makes the _binding checks in pending callbacks fail.
        _binding = null
        super.onDestroyView()
    }
}
