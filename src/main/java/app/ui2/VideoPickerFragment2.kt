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
import app.androidext.getApplication
import app.androidext.getColorCompat
import app.binding2.FragmentVideoPickerBinding
import app.binding2.ItemMediaCollectionBinding
import app.livedata.observeWith
import app.media5.AppPreferences
import app.media5.AdDisplayHelper
import app.media5.DialogHelper
import app.media5.DialogUtils
import app.media5.PermissionUtils
import app.media5.PurchaseGate
import app.permission2.PermissionHelper
import app.viewext.RecyclerVisibilityUtils
import app.viewext.ViewHolderUtils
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
import mediapicker.binding.MediaCollectionTabBinding
import mediapicker.controller.CollectionControllerFragment
import mediapicker.list.MediaListFragment
import mediapicker.permission.PermissionRequestFragment
import app.ui.tab.MediaCollectionTabFragment
import picker.fragment.LocalMediaFragment
import ui.adapter.MediaListAdapter
import ui.holder.BindingViewHolder

class VideoPickerFragment2 : LocalMediaPickerFragment<FragmentVideoPickerBinding>()
{
	// True when the caller only wants the picked files returned to it.
	val isPickerMode by lazy { arguments?.getString("picker_key") == "picker_value" }
	private var isEditorEnabled = false
	private var pendingSetup = false
	
	private fun handlePermissionResult(permissions: Map<String, Boolean>)
	{
		// The result map is not read; the permission is checked again so the grant is judged the
		// same way as in onCameraClicked.
		if (PermissionUtils.hasMediaPermission(context)) startCapture(CapturedMedia.create())
		else DialogUtils.createPermissionDialog(context, "RATIONAL_EXPLANATION_DESCRIPTION", "APP SETTINGS", "NOT NOW").show()
	}
	
	private fun openSettings(view: View)
	{
		val intent = Intent(context, SettingsActivity::class.java)
		activity?.overridePendingTransition(R.anim.slide_in_right_2, R.anim.slide_in_right_out)
		context.startActivity(intent)
	}
	
	private fun openCamera(view: View)
	{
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
			permissionLauncher.launch(PermissionHelper.getSecondaryPermission().names.toTypedArray())
		}
	}
	
	override fun onMediaFilesSelected(mediaFileList: List<MediaFile>, extras: Bundle?)
	{
		super.onMediaFilesSelected(mediaFileList, extras)
		if (isPickerMode)
		{
			// An empty selection in picker mode sets no result and leaves the activity open.
			if (mediaFileList.isNotEmpty())
			{
				val intent = Intent()
				intent.putExtra("MEDIA_FILES", ArrayList(mediaFileList))
				activity?.setResult(Activity.RESULT_OK, intent)
				activity?.finish()
			}
		}
		else
		{
			// first() throws on an empty list, and a first item that is not a LocalVideo fails the
			// cast.
			val video = mediaFileList.first() as LocalVideo
			val path = video.uri.toString()
			// Videos shorter than 5 seconds are rejected.
			if (video.duration < 5000)
			{
				DialogHelper().createDialog(context, 2131886134, R.string.dialog_invalid_title, getString(R.string.minimum_5_sec_video_allowed_note), null, { }, null)
				return
			}
			
			val editorIntent = Intent(context, MainActivity::class.java)
			editorIntent.putExtra("path", path)
			context.startActivity(editorIntent)
			activity?.finish()
		}
	}
	
	override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentVideoPickerBinding
	{
		return FragmentVideoPickerBinding.inflate(inflater, container, false)
	}
	
	override fun onViewBindingDestroyed(viewBinding: FragmentVideoPickerBinding)
	{
		super.onViewBindingDestroyed(viewBinding)
		// The adapter is bound to the lifecycle of the view that is ending, so it is dropped here
		// and a new one is built for the next view.
		viewBinding.viewPager.adapter = null
	}
	
	override fun onViewBindingCreated(viewBinding: FragmentVideoPickerBinding, savedInstanceState: Bundle?)
	{
		super.onViewBindingCreated(viewBinding, savedInstanceState)
		// The Activity Result API requires registration before the fragment reaches STARTED, so it
		// happens while the view is being built.
		val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions -> handlePermissionResult(permissions) }
		RecyclerVisibilityUtils.setVisible(viewBinding.pickerCameraBtn, !isPickerMode)
		RecyclerVisibilityUtils.setVisible(viewBinding.pickerCameraIcon, !isPickerMode)
		RecyclerVisibilityUtils.setVisible(viewBinding.headerSettings, !isPickerMode)
		// The purchase state is read once per view creation, so a purchase made while this view
		// exists does not reach onResume until the view is rebuilt.
		isEditorEnabled = (getApplication(context) as VideoCropApplication).isPurchased()
		viewBinding.viewPager.adapter = TabsAdapter()
		// There is a single page, so swiping is turned off.
		viewBinding.viewPager.isUserInputEnabled = false
		viewBinding.headerSettings.setOnClickListener(::openSettings)
		// This key must match getCustomCollectionId in LocalCollectionTabFragment, or the header
		// never sees that tab's collection state.
		val collectionState = getCollectionState("SimpleLocalMediaCollectionTabFragment")
		collectionState.observeWith(viewLifecycleOwner) { state ->
			when (state)
			{
				is CollectionState.Visible ->
				{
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
		// This flag makes the ad fade in only on the first resume after the view is created; later
		// resumes hide the ad instead when a purchase was seen.
		pendingSetup = true
	}
	
	override fun onResume()
	{
		super.onResume()
		if (pendingSetup)
		{
			AdDisplayHelper.scheduleFadeIn(context, 0, getViewBinding().adContainer)
			pendingSetup = false
		}
		else if (isEditorEnabled)
		{
			getViewBinding().adContainer.visibility = View.GONE
		}
	}
	
	override fun buildTheme(parentTheme: MediaTheme?): MediaTheme
	{
		return MediaTheme.Builder().setOnPrimaryColor(Color.WHITE).setSurfaceColor(Color.BLACK).setPrimaryColor(getColorCompat(context, R.color.colorPrimary)).setOnSurfaceColor(Color.WHITE).build()
	}
	
	/**
	 * The constructor reads viewLifecycleOwner, which throws when no view exists, so the adapter
	 * can only be built while the view is alive.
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
	
	class LocalCollectionTabFragment : MediaCollectionTabFragment(), SharedPreferences.OnSharedPreferenceChangeListener
	{
		
		
		override fun onViewBindingCreated(viewBinding: MediaCollectionTabBinding, savedInstanceState: Bundle?)
		{
			super.onViewBindingCreated(viewBinding, savedInstanceState)
			// Mode 0 is MODE_PRIVATE. The file name must match the one in onViewBindingDestroyed
			// so that the same listener is removed.
			val preferences = context.getSharedPreferences("video_editing_prefs", 0)
			preferences.registerOnSharedPreferenceChangeListener(this)
		}
		
		override fun createPermissionFragment(): PermissionRequestFragment
		{
			return VideoPermissionFragment()
		}
		
		val mediaRepository: MediaRepository by lazy { MediaRepository.Builder(context).build() }
		
		override fun getCustomCollectionId(): String
		{
			return "SimpleLocalMediaCollectionTabFragment"
		}
		
		override fun createListFragment(request: MediaListRequest): MediaListFragment
		{
			return when (request)
			{
				is MediaListRequest.Collection ->
				{
					VideoListFragment.newInstance(request)
				}
				
				is MediaListRequest.SearchQuery ->
				{
					LocalMediaFragment.Builder().build()
				}
			}
		}
		
		override fun createExtraFragment(): CollectionControllerFragment?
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
			return mediaRepository.getMediaCollectionPagingSource {
				exclude(MediaType.IMAGE)
				exclude(MediaType.AUDIO)
				withVirtualAllCollection("Videos") {
					val prefs = AppPreferences(this@LocalCollectionTabFragment.context)
					// Any value other than these two leaves the provider's default order.
					if (prefs.getSortOrder() == "Newest First")
					{
						setOrder(LocalMediaFileOrder.MODIFIED_DATE, true)
					}
					else if (prefs.getSortOrder() == "Oldest First")
						setOrder(LocalMediaFileOrder.MODIFIED_DATE, false)
					filter("duration") {
						moreGreaterThan(0)
						and("mime_type")
						{
							anyLike("video/mp4")
						}
					}
				}
				// The same filter is applied to each video collection, so folder listings match
				// the virtual "Videos" collection.
				filter(MediaType.VIDEO, "duration") {
					moreGreaterThan(0)
					and("mime_type")
					{
						anyLike("video/mp4")
					}
				}
			}
		}
		
		override fun getSavedCollections(): List<Permission>
		{
			return listOf(Permission.readVideo())
		}
		
		override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?)
		{
			// Only this key triggers a reload; changes to other keys in the same file are ignored.
			if (key == "view_gallery_option")
			{
				scheduleRefresh()
			}
		}
		
		override fun buildTheme(parentTheme: MediaTheme?): MediaTheme?
		{
			// Returns null when there is no parent theme.
			return parentTheme?.buildUpon()?.setSurfaceColor(getColorCompat(context, R.color.purple_surface))?.build()
		}
		
		
		override fun onViewBindingDestroyed(viewBinding: MediaCollectionTabBinding)
		{
			super.onViewBindingDestroyed(viewBinding)
			// Unregistering here stops refreshes from arriving after the tab's view is gone.
			val preferences = context.getSharedPreferences("video_editing_prefs", 0)
			preferences.unregisterOnSharedPreferenceChangeListener(this)
		}
	}
	
	class CollectionAdapterFactory : MediaListAdapter()
	{
		override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder<*, *>
		{
			val layoutInflater = RecyclerVisibilityUtils.getLayoutInflater(parent)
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
			if (selected)
			{
				getBinding().title.setTextColor(ContextCompat.getColor(ViewHolderUtils.getContext(this), R.color.colorPrimary))
			}
			else
			{
				getBinding().title.setTextColor(ContextCompat.getColor(ViewHolderUtils.getContext(this), R.color.purple_primary_text))
			}
		}
		
		override fun bindItem(item: LocalMediaCollection)
		{
			getBinding().title.text = item.title
			getBinding().root.setOnClickListener { onItemClick(item) }
		}
		
		private fun onItemClick(item: LocalMediaCollection)
		{
			dispatchItemClick(item)
		}
	}
	
	companion object
}
