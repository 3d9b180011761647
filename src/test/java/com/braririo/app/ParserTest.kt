/*
 * Feeds hand-written bodies, both JSON and not, to the login, deletion-preview and release
 * parsers. Each check starts from a body that passes and changes one field, showing which single
 * change flips the result.
 */
package com.braririo.app

import com.braririo.app.data.AccountDeletionPolicy
import com.braririo.app.data.AppReleaseParser
import com.braririo.app.data.CatalogApi
import com.braririo.app.data.DeletionCsrf
import com.braririo.app.data.InstalledAppIdentity
import com.braririo.app.data.UpdatePolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The login, deletion-preview and release parsers: each field lands where its readers look. */
@RunWith(RobolectricTestRunner::class)
class ParserTest {
    @Test
    fun loginKeepsTokenAndUserOrShowsServerError() {
        // The token arrives padded, " t1 ", and comes back trimmed; supportWorkbench becomes
        // capabilities.workbench.
        val ok = CatalogApi.parseLogin("""{"ok":true,"token":" t1 ","user":{"id":"7","username":"u","nickname":"n",
            "capabilities":{"supportWorkbench":true}}}""", true)!!
        assertEquals("t1", ok.token)
        assertEquals("7", ok.userId)
        assertTrue(ok.capabilities.workbench)
        val refused = CatalogApi.parseLogin("""{"ok":false,"error":"bad"}""", false)!!
        assertFalse(refused.ok)
        assertEquals("bad", refused.error)
        // A body that is not JSON gives a result carrying 登录失败 when the second argument is false,
        // and null when it is true.
        assertEquals("登录失败", CatalogApi.parseLogin("<html>", false)!!.error)
        assertNull(CatalogApi.parseLogin("<html>", true))
    }

    /**
     * A base preview that blocks deletion, with one blank effect and a padded retention notice.
     */
    private val preview = JSONObject("""{"ok":true,"userId":"7","canDelete":false,"synchronous":true,
        "deletionEffects":["a"," ","b"],"retentionNotice":" kept ","blocker":{"message":"hand over"}}""")

    @Test
    fun deletionPreviewFillsBlockerEffectsRetention() {
        // The arguments are body, HTTP status, expected user id and DeletionCsrf.
        val parsed = AccountDeletionPolicy.preview(preview.toString(), 200, "7", null)
        assertTrue(parsed.ok)
        assertEquals("hand over", parsed.blocker)
        // The blank effect is dropped, and the retention notice is trimmed.
        assertEquals(listOf("a", "b"), parsed.effects)
        assertEquals("kept", parsed.retention)
        // A user id other than the body's "7" rejects the preview, and so does an empty retention
        // notice.
        assertFalse(AccountDeletionPolicy.preview(preview.toString(), 200, "8", null).ok)
        assertFalse(AccountDeletionPolicy.preview(JSONObject(preview.toString()).put("retentionNotice", "").toString(), 200, "7", null).ok)
        // The operation id is 16 characters and the receipt token 20; a deletable preview passes
        // only with a DeletionCsrf.
        val deletable = JSONObject(preview.toString()).put("canDelete", true).put("operationId", "o".repeat(16)).put("receiptToken", "r".repeat(20))
        assertFalse(AccountDeletionPolicy.preview(deletable.toString(), 200, "7", null).ok)
        assertTrue(AccountDeletionPolicy.preview(deletable.toString(), 200, "7", DeletionCsrf("h", "c")).ok)
    }

    @Test
    fun releaseParserReadsMinSdkVersion() {
        val installed = InstalledAppIdentity(UpdatePolicy.PACKAGE_NAME, UpdatePolicy.FORMAL_SIGNER, 34, 30)
        // The signer is upper-cased, yet the check at 28 still passes.
        val release = JSONObject().put("ok", true).put("versionCode", 35).put("versionName", "0.3.5")
            .put("apkUrl", "https://downloads.example/media/app/b.apk").put("sha256", "A".repeat(64)).put("size", 10)
            .put("packageName", UpdatePolicy.PACKAGE_NAME).put("signerSha256", UpdatePolicy.FORMAL_SIGNER.uppercase())
        // put changes the same object each time, so each line only replaces minSdkVersion: 28 is
        // kept, while 31 and 0 are refused.
        assertEquals(28, AppReleaseParser.parse(release.put("minSdkVersion", 28).toString(), installed)!!.minSdkVersion)
        assertNull(AppReleaseParser.parse(release.put("minSdkVersion", 31).toString(), installed))
        assertNull(AppReleaseParser.parse(release.put("minSdkVersion", 0).toString(), installed))
    }
}
