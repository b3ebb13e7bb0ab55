/*
 * Shows a video picker that lists local MP4 videos in a one-tab pager and sends the picked file
 * either back to the calling activity or on to the editor. The outer fragment owns the header, the
 * camera button and the ad container. The nested tab fragment builds the paging query, and the
 * adapter and view holder below draw each collection row. onViewBindingCreated sets a pending
 * flag, and the next onResume clears it after fading the ad container in.
 */
package app.ui2

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.paging.PagingSource
import androidx.viewpager2.adapter.FragmentStateAdapter
import adapter2.ItemAdapter
import app.androidext.application
import app.androidext.colorCompat
import app.androidext.layoutInflater
import app.androidext.show
import app.binding2.FragmentVideoPickerBinding
import app.binding2.ItemMediaCollectionBinding
import app.livedata.observeWith
import app.media5.AppPreferences
import app.media5.AdDisplayHelper
import app.media5.DialogHelper
import app.media5.DialogUtils
import app.media5.PermissionUtils
import app.binding2.ListProgressBinding
import app.search.BaseMediaSearchFragment
import com.galdafen.droid.picker.ui.fragment.MediaFragmentCore
import filelist.MediaFileListFragment
import permission.ui.BasePermissionFragment
import app.media5.PurchaseGate
import app.permission2.PermissionHelper
import com.galdafen.cropvideos.R
import com.galdafen.cropvideos.VideoCropApplication
import com.galdafen.cropvideos.activities.MainActivity
import com.galdafen.cropvideos.activities.SettingsActivity
import com.galdafen.droid.common.permission.data.Permission
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.provider.media.params.MediaType
import com.galdafen.droid.picker.provider.vendor.local.data.collection.LocalMediaCollection
import com.galdafen.droid.picker.provider.vendor.local.data.file.video.LocalVideo
import com.galdafen.droid.picker.provider.vendor.local.request.file.params.LocalMediaFileOrder
import com.galdafen.droid.picker.ui.adapter.collection.MediaCollectionListAdapter
import com.galdafen.droid.picker.ui.data.theme.MediaTheme
import com.galdafen.droid.picker.ui.fragment.collection.data.CollectionState
import com.galdafen.droid.picker.ui.fragment.collection.data.MediaListRequest
import com.galdafen.droid.picker.ui.fragment.utils.capture.CapturedMedia
import media.paging.MediaRepository
import mediapicker.LocalMediaPickerFragment
import picker.fragment.LocalMediaFragment
import ui.adapter.MediaListAdapter
import ui.holder.BindingViewHolder

class VideoPickerFragment2 : MediaFragmentCore<FragmentVideoPickerBinding>()
{
	// True when the caller only wants the picked files returned to it.
	val isPickerMode by lazy { arguments?.getString("picker_key") == "picker_value" }
	/**
	 * Holds the application's premium flag, read once each time the view is created; onResume
	 * checks it only on resumes after the first one.
	 */
	private var isEditorEnabled = false
	/**
	 * Set when a view has just been built, so that only the first onResume after it schedules the
	 * ad fade-in.
	 */
	private var pendingSetup = false
	
	private fun handlePermissionResult(permissions: Map<String, Boolean>)
	{
		// The permissions map is not read; instead PermissionUtils is asked again, and when it
		// reports media permission, startCapture runs, which here opens the purchase screen.
		if (PermissionUtils.hasMediaPermission(context)) startCapture(CapturedMedia.create())
		else DialogUtils.createConfirmDialog(context, "RATIONAL_EXPLANATION_DESCRIPTION", "APP SETTINGS", "NOT NOW").show()
	}
	
	private fun openSettings(view: View)
	{
		val intent = Intent(context, SettingsActivity::class.java)
		activity?.overridePendingTransition(R.anim.slide_in_right_2, R.anim.slide_in_right_out)
		context.startActivity(intent)
	}
	
	private fun openCamera(view: View)
	{
		// Opens the purchase screen for a result, using request code 123.
		PurchaseGate.openPurchaseScreenForResult(context, false, 123)
	}
	
	private fun onCameraClicked(permissionLauncher: ActivityResultLauncher<Array<String>>, view: View)
	{
		if (PermissionUtils.hasMediaPermission(context))
		{
			startCapture(CapturedMedia.create())
		}
		else
		{
			// The answer arrives through the launcher registered in onViewBindingCreated and goes
			// to handlePermissionResult.
			permissionLauncher.launch(PermissionHelper.getSecondaryPermission().names.toTypedArray())
		}
	}
	
	override fun onMediaFilesSelected(mediaFileList: List<MediaFile>, extras: Bundle?)
	{
		// The base class handles the selection first, before this fragment may finish the
		// activity.
		super.onMediaFilesSelected(mediaFileList, extras)
		if (isPickerMode)
		{
			// In picker mode an empty list sets no result and leaves the activity open.
			if (mediaFileList.isNotEmpty())
			{
				val intent = Intent()
				// Copying into an ArrayList lets the list go through putExtra's Serializable
				// overload.
				intent.putExtra("MEDIA_FILES", ArrayList(mediaFileList))
				activity?.setResult(Activity.RESULT_OK, intent)
				activity?.finish()
			}
		}
		else
		{
			// Outside picker mode only the first file is used, and it is cast to LocalVideo.
			val video = mediaFileList.first() as LocalVideo
			val path = video.uri.toString()
			// Videos shorter than 5 seconds are rejected.
			if (video.duration < 5000)
			{
				// The duration is compared in milliseconds, so 4999 shows this dialog and returns,
				// while 5000 goes on to the editor.
				DialogHelper().createDialog(context, R.string.dialog_invalid_title, R.string.minimum_5_sec_video_allowed_note, getString(R.string.ok), null, { }, null)
				return
			}
			
			val editorIntent = Intent(context, MainActivity::class.java)
			// The editor gets the video URI as a string under the "path" key, and then the picker
			// activity finishes.
			editorIntent.putExtra("path", path)
			context.startActivity(editorIntent)
			activity?.finish()
		}
	}
	
	// Capturing with the camera is for buyers: it opens the purchase screen.
	override fun startCapture(capture: CapturedMedia)
	{
		PurchaseGate.openPurchaseScreen(context, false)
	}
	
	override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentVideoPickerBinding
	{
		return FragmentVideoPickerBinding.inflate(inflater, container, false)
	}
	
	override fun onDestroyViewBinding(viewBinding: FragmentVideoPickerBinding)
	{
		super.onDestroyViewBinding(viewBinding)
		// The pager adapter is cleared so the TabsAdapter, which is tied to the destroyed view's
		// lifecycle, is released with that view.
		viewBinding.viewPager.adapter = null
	}
	
	override fun onViewBindingCreated(viewBinding: FragmentVideoPickerBinding, savedInstanceState: Bundle?)
	{
		super.onViewBindingCreated(viewBinding, savedInstanceState)
		// A new launcher is registered each time the view is created, and the camera-button
		// listener below captures it.
		val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions -> handlePermissionResult(permissions) }
		// Picker mode hides the camera button, its icon and the settings header.
		viewBinding.pickerCameraBtn.show(!isPickerMode)
		viewBinding.pickerCameraIcon.show(!isPickerMode)
		viewBinding.headerSettings.show(!isPickerMode)
		// A later change in premium status is seen only after the view is rebuilt.
		isEditorEnabled = (context.application as VideoCropApplication).isPremium()
		viewBinding.viewPager.adapter = TabsAdapter()
		viewBinding.viewPager.isUserInputEnabled = false
		viewBinding.headerSettings.setOnClickListener(::openSettings)
		// This key matches the nested tab's getCustomCollectionId, so the header title follows
		// that tab's collection state.
		val collectionState = getCollectionState("SimpleLocalMediaCollectionTabFragment")
		collectionState.observeWith(viewLifecycleOwner) { state ->
			when (state)
			{
				is CollectionState.Visible ->
				{
					// A null title leaves the header empty; Unknown falls back to "Video", and
					// Hidden leaves the text as it is.
					viewBinding.headerTitle.text = state.collection?.title
				}
				
				is CollectionState.Unknown ->
				{
					viewBinding.headerTitle.text = "Video"
				}
				
				is CollectionState.Hidden -> state.collection?.title
			}
		}
		viewBinding.headerPremium.setOnClickListener(::openCamera)
		viewBinding.pickerCameraBtn.setOnClickListener { view -> onCameraClicked(permissionLauncher, view) }
		pendingSetup = true
	}
	
	override fun onResume()
	{
		super.onResume()
		if (pendingSetup)
		{
			// The first resume after a view is built fades the ads in whatever the premium state;
			// only later resumes hide them when isEditorEnabled is true.
			AdDisplayHelper.scheduleFadeIn(context, 0, binding.adContainer)
			pendingSetup = false
		}
		else if (isEditorEnabled)
		{
			binding.adContainer.visibility = View.GONE
		}
	}
	
	override fun buildTheme(parentTheme: MediaTheme?): MediaTheme
	{
		// parentTheme is ignored, and the theme is built from fixed colors: white on a black
		// surface, with the resource primary color.
		return MediaTheme.Builder().setOnPrimaryColor(Color.WHITE).setSurfaceColor(Color.BLACK).setPrimaryColor(context.colorCompat(R.color.colorPrimary)).setOnSurfaceColor(Color.WHITE).build()
	}
	
	/**
	 * It uses childFragmentManager and the view lifecycle, so it must be created only once a view
	 * exists, as in onViewBindingCreated.
	 */
	inner class TabsAdapter : FragmentStateAdapter(childFragmentManager, viewLifecycleOwner.lifecycle)
	{
		override fun createFragment(position: Int): Fragment
		{
			return LocalCollectionTabFragment()
		}
		
		override fun getItemCount(): Int
		{
			return 1
		}
	}
	
	/**
	 * Lists the local video collections and refreshes them when "view_gallery_option" changes in
	 * "video_editing_prefs". The listener is registered when the view is created and unregistered
	 * when it is destroyed, so each view pairs one registration with one removal.
	 */
	class LocalCollectionTabFragment : LocalMediaPickerFragment(), SharedPreferences.OnSharedPreferenceChangeListener
	{
		
		
		override fun onViewBindingCreated(viewBinding: ListProgressBinding, savedInstanceState: Bundle?)
		{
			super.onViewBindingCreated(viewBinding, savedInstanceState)
			val preferences = context.getSharedPreferences("video_editing_prefs", 0)
			preferences.registerOnSharedPreferenceChangeListener(this)
		}
		
		override fun createPermissionFragment(): BasePermissionFragment<*>
		{
			return PermissionRationaleDialogFragment()
		}
		
		// Built on the first paging-source request and then reused for the life of the fragment.
		val mediaRepository: MediaRepository by lazy { MediaRepository.Builder(context).build() }
		
		override fun getCustomCollectionId(): String
		{
			return "SimpleLocalMediaCollectionTabFragment"
		}
		
		override fun createListFragment(request: MediaListRequest): MediaFileListFragment<*>
		{
			return when (request)
			{
				is MediaListRequest.Collection ->
				{
					// Collection requests get their file list from VideoPickerFragment, and search
					// queries get a LocalMediaFragment built with default settings.
					VideoPickerFragment.newInstance(request)
				}
				
				is MediaListRequest.SearchQuery ->
				{
					LocalMediaFragment.Builder().build()
				}
			}
		}
		
		override fun createExtraFragment(): BaseMediaSearchFragment<*>?
		{
			return null
		}
		
		override fun createAdapter(): MediaCollectionListAdapter
		{
			return CollectionAdapterFactory()
		}
		
		// Only MP4 videos with a positive duration are listed.
		override fun createPagingSource(): PagingSource<*, *>
		{
			// The same duration and mime_type filter appears twice, for the "Videos" virtual
			// collection and for the VIDEO type, so a change to the filter needs both edits.
			return mediaRepository.getMediaCollectionPagingSource {
				exclude(MediaType.IMAGE)
				exclude(MediaType.AUDIO)
				configureVirtualCollection("Videos") {
					val prefs = AppPreferences(this@LocalCollectionTabFragment.context)
					// The sort preference is read each time a paging source is built: "Newest
					// First" passes false and "Oldest First" passes true with MODIFIED_DATE, and
					// any other value sets no order.
					if (prefs.getSortOrder() == "Newest First")
					{
						setOrder(LocalMediaFileOrder.MODIFIED_DATE, false)
					}
					else if (prefs.getSortOrder() == "Oldest First")
						setOrder(LocalMediaFileOrder.MODIFIED_DATE, true)
					addCondition("duration") {
						moreThan(0)
						addAndClause("mime_type")
						{
							like("video/mp4")
						}
					}
				}
				whereColumn(MediaType.VIDEO, "duration") {
					moreThan(0)
					addAndClause("mime_type")
					{
						like("video/mp4")
					}
				}
			}
		}
		
		override fun getSavedCollections(): List<Permission>
		{
			return listOf(Permission.videos())
		}
		
		override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?)
		{
			// Changes to other keys are ignored.
			if (key == "view_gallery_option")
			{
				scheduleRefresh()
			}
		}
		
		override fun buildTheme(parentTheme: MediaTheme?): MediaTheme?
		{
			// Returns null when there is no parent theme; otherwise it returns the parent theme
			// with the purple surface color.
			return parentTheme?.buildUpon()?.setSurfaceColor(context.colorCompat(R.color.purple_surface))?.build()
		}
		
		
		override fun onDestroyViewBinding(viewBinding: ListProgressBinding)
		{
			super.onDestroyViewBinding(viewBinding)
			val preferences = context.getSharedPreferences("video_editing_prefs", 0)
			preferences.unregisterOnSharedPreferenceChangeListener(this)
		}
	}
	
	class CollectionAdapterFactory : MediaListAdapter()
	{
		/**
		 * Every row gets a CollectionViewHolder whatever the viewType.
		 */
		override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder<*, *>
		{
			val layoutInflater = parent.layoutInflater
			// The binding is inflated with attachToParent false, since the RecyclerView attaches
			// the item view itself.
			return CollectionViewHolder(
				ItemMediaCollectionBinding.inflate(
					layoutInflater,
					parent,
					false
				)
			)
		}
	}
	
	class CollectionViewHolder(viewBinding: ItemMediaCollectionBinding) : BindingViewHolder<ItemMediaCollectionBinding, LocalMediaCollection>(viewBinding)
	{
		override fun setSelectedState(selected: Boolean)
		{
			super.setSelectedState(selected)
			// Selected rows use colorPrimary for the title, and the others use
			// purple_primary_text.
			if (selected)
			{
				binding.title.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorPrimary))
			}
			else
			{
				binding.title.setTextColor(ContextCompat.getColor(itemView.context, R.color.purple_primary_text))
			}
		}
		
		override fun bindItem(item: LocalMediaCollection)
		{
			binding.title.text = item.title
			// The listener is set again on each bind, so a recycled holder dispatches the item it
			// now shows.
			binding.root.setOnClickListener { onItemClick(item) }
		}
		
		private fun onItemClick(item: LocalMediaCollection)
		{
			dispatchItemClick(item)
		}
	}
	
	companion object
}
