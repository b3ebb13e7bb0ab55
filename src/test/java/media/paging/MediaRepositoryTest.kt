/*
 * Checks, under Robolectric, that the repository's collection paging source puts mp4 videos with a
 * positive duration into a virtual "Videos" collection, in the modification-date order asked, next
 * to the folder those videos lie in. It also checks that a video source fails with
 * SecurityException when the read permission is missing. Before each test PhoneMedia installs the
 * sample media store. loadAll then loads one page from a source, and videosOf turns a collection
 * into the titles of its videos.
 */
package media.paging

import android.Manifest
import androidx.paging.PagingSource
import com.galdafen.droid.picker.provider.media.params.MediaType
import com.galdafen.droid.picker.provider.vendor.local.data.collection.LocalMediaCollection
import com.galdafen.droid.picker.provider.vendor.local.data.collection.param.LocalCollectionType
import com.galdafen.droid.picker.provider.vendor.local.data.file.video.LocalVideo
import com.galdafen.droid.picker.provider.vendor.local.request.file.params.LocalMediaFileOrder
import device.PhoneMedia
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaRepositoryTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets a repository built on that
     * test's Robolectric application.
     */
    private val repository = MediaRepository.Builder(app).build()

    @Before
    fun phone() {
        // PhoneMedia's install must run again in each test, since Robolectric resets content
        // providers between tests.
        PhoneMedia.installSample()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> loadAll(source: PagingSource<*, *>): List<T> = runBlocking {
        // A Refresh with a null key and a load size of 100 asks for the first page only. Longer
        // lists would be cut at 100 items.
        val result = (source as PagingSource<Int, Any>).load(PagingSource.LoadParams.Refresh(null, 100, false))
        // Rethrowing the load's error lets its real cause fail the test, instead of the
        // ClassCastException the cast below would raise.
        if (result is PagingSource.LoadResult.Error) throw result.throwable
        (result as PagingSource.LoadResult.Page<Int, Any>).data as List<T>
    }

    /** The picker's request: mp4 videos with a duration, in a virtual "Videos" collection. */
    private fun collections(ascending: Boolean): List<LocalMediaCollection> = loadAll(
        repository.getMediaCollectionPagingSource {
            // Images and audio are excluded, so only videos can reach either collection.
            exclude(MediaType.IMAGE)
            exclude(MediaType.AUDIO)
            configureVirtualCollection("Videos") {
                setOrder(LocalMediaFileOrder.MODIFIED_DATE, ascending)
                // Both clauses must hold: a duration above 0 and a mime_type like video/mp4.
                addCondition("duration") { moreThan(0); addAndClause("mime_type") { like("video/mp4") } }
            }
        }
    )

    private fun videosOf(collection: LocalMediaCollection): List<String> =
        loadAll<LocalVideo>(repository.videoPagingSource { addCollection(collection) }).map { it.title }

    @Test
    fun videoCollectionListsTheMp4VideosInTheOrderAsked() {
        // The permission is granted first; without it the load fails, as the second test shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        val newest = collections(ascending = false)
        assertEquals("Videos", newest[0].title)
        assertTrue(newest[0].collectionType is LocalCollectionType.Virtual)
        assertEquals(listOf("beach_3s", "city_walk", "portrait_talk", "concert"), videosOf(newest[0]))
        // Asking for ascending order must give exactly the reverse of the newest-first list.
        assertEquals(listOf("concert", "portrait_talk", "city_walk", "beach_3s"), videosOf(collections(ascending = true)[0]))
        // the folder the videos lie in is a collection of its own
        assertEquals("Movies", newest[1].title)
        assertEquals(4, newest[1].numberOfMediaFiles)
        // The folder collection is not ordered by the virtual collection's setting, so only its
        // set of titles is compared, after sorting.
        assertEquals(listOf("beach_3s", "city_walk", "concert", "portrait_talk"), videosOf(newest[1]).sorted())
    }

    @Test
    fun withoutThePermissionNothingIsRead() {
        // An empty configuration is enough, because the permission check comes before any filter
        // matters. This test grants nothing.
        val source = repository.videoPagingSource { } as PagingSource<Int, Any>
        val result = runBlocking { source.load(PagingSource.LoadParams.Refresh(null, 10, false)) }
        assertTrue((result as PagingSource.LoadResult.Error).throwable is SecurityException)
    }
}
