/*
 * Inflates each layout listed in a table under the app theme and checks that the inflated tree
 * holds every view id recorded beside it. It then checks that one resource, referenced by a bare
 * numeric id, is a raw resource with at least one readable byte. The layout test does not stop at
 * the first problem. It gathers every missing id and every inflation error into one list and
 * asserts once at the end, so a single run reports every broken row. In each table row, element 0
 * is the layout and the rest are ids to find anywhere in that layout's tree.
 */
package com.tallevex.carmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.tallevex.carmen.R.id.*;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Robolectric runner supplies the app's compiled resources. R.layout and R.id values therefore
 * resolve to real entries, and LayoutInflater, getResourceEntryName and openRawResource all run
 * without a device or emulator.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	/**
	 * Each layout, then the ids that the classes inflating it look up or bind in it: the names, or the
	 * numbers where the code holds a number (ProfileFragment, ProfileAvatarFragment_ViewBinding...).
	 */
	private static final int[][] LAYOUTS = {
		{R.layout.activity_choose_school, choose_school_container},
		{R.layout.activity_school_request, container},
		{R.layout.all_schools_country_item, game_of_day_subtitle_tv, school_iv, school_name_tv, selected_iv, separator,
			status_tv, students_count_tv},
		{R.layout.benefit_item, name_text},
		{R.layout.black_bg_view},
		{R.layout.block_user_confirmation_dialog},
		{R.layout.blocked_users_list_item, blocked_user_avatar, blocked_user_user_name, lr_user_screen_name,
			unblock_user_text_view},
		{R.layout.channel_list_item, arrow_image, bcs_channel_image, bcs_channel_name, bcs_channel_owner,
			channel_featured_tag, img_closed_tag, item_layout, rankLayout, txt_following, txt_hearts_count, txt_ranknumber,
			user_avatar},
		{R.layout.channel_list_section_layout, txt},
		{R.layout.channel_moment_invitation_dialog, accept_button, invited_contact_profile_pic,
			moment_invitation_moment_tag, moment_invitation_source, moment_invitation_start_moment_in_channel,
			moment_invitation_subscription, reject_button},
		{R.layout.chat_item, avatar, chat_msg, username},
		{R.layout.connect_fb_friends, create_group_header_layout, group_name},
		{R.layout.contact_friend_item, add_friend, btn_recommend, friend_image_iv, friend_name_tv, iv_profile_picture,
			tv_name},
		{R.layout.contact_item, admin_switch, admin_tag_tv, background_admin, background_owner, contact_avatar_iv,
			contact_canonical_tv, contact_name_tv, contact_sub_name_tv, image_view_contact_avatar,
			image_view_selection_check, owner_tag_tv, relative_layout_contact_item, remove_contact_iv,
			text_view_contact_name, text_view_contact_sub_name},
		{R.layout.contact_list_item, contact_avatar, contact_avatar_mask, contact_item_layout, contact_name,
			contact_selector, contact_sub_name},
		{R.layout.contact_list_section_layout, headerTitle},
		{R.layout.contacts_channel_item, channel_item_layout, channel_selector, lrChannelName, lrChannelOwnerName,
			lrChannelPic},
		{R.layout.contacts_hint_layout, contact_permission_denied_hint, hint, sync_contact_button, sync_contacts},
		{R.layout.create_group_header, create_group_header_layout, group_name},
		{R.layout.emoji_keyboard_item, emoji_icon},
		{R.layout.emojicon_item},
		{R.layout.fireworks_layout, bottomLeftEmitter, bottomRightEmitter, centerEmitter, leftEmitter, rightEmitter,
			rocketBottomLeft, rocketBottomRight, rocketCenter, rocketLeft, rocketRight, rocketTopLeft, rocketTopRight,
			textHeartsAnimation, topLeftEmitter, topRightEmitter},
		{R.layout.follow_channels_users_suggestion_item, follow_channel_progress_layout, followChannelButton,
			followChannelName},
		{R.layout.fragment_add_facebook_tab, facebookFriendsRecycler, fbInviteButton, inviteGroup, loginButton, loginGroup},
		{R.layout.fragment_add_lr_user_tab, add_request_button, avatar, clear_search_text_button, requested_image_view,
			titleLayout, user_msisdn, username, username_find_button, username_result_view_layout, username_search_input},
		{R.layout.fragment_add_pb_user_tab, acceptTermsCB, loadingLayout, recyclerView, requestContactsPermission,
			requestContactsPermissionIv, requestContactsPermissionNotNow, requestContactsPermissions},
		{R.layout.fragment_add_user, back_button, verticalDivider},
		{R.layout.fragment_blocked_users, back_btn, blocked_users_list, title, top_layout},
		{R.layout.fragment_channel_moments, channelAndSchoolDetailsImage, channelAndSchoolDetailsLayout,
			channelAndSchoolDetailsName, channelDetailsBackButton, channelDetailsDescription, channelDetailsFollowersCount,
			channelDetailsIsFeatured, channelsSearchRecyclerView, schoolAndChannelDetailsMomentsCount,
			schoolAndChannelDetailsOwner, schoolDetailsOwnerAvatar},
		{R.layout.fragment_channels, channels_list, choose_school_layout, header_text, header_title_layout,
			own_school_layout, school_hearts, school_image, school_members_count, school_name, school_owner_image,
			school_owner_name},
		{R.layout.fragment_choose_grade, activity_select_grade, button_choose_grade_back, choose_grade_recycler_view,
			loading_overlay, text_view_choose_grade_header},
		{R.layout.fragment_choose_school, back_image, cant_find_school_text, clear_edittext_button, empty_schools,
			schools_rv, search_school},
		{R.layout.fragment_choose_school_type, loading_overlay, school_type_layout},
		{R.layout.fragment_contacts, addUserBtn, connect_fb_btn, connect_fb_layout, contact_loading_progress_layout,
			contacts_title, recycler_view, swipe_container},
		{R.layout.fragment_follow_channel_user_suggestion, followMultiChannelItems},
		{R.layout.fragment_groups_contacts, close_iv, fab, listSticky, loading_overlay_contacts, profile_view_react},
		{R.layout.fragment_main, allowContactsLayout, c_check, close_allow_contact, friendRequestBadgeTv, gdBanner,
			gdClockSecondsSeparatorTv, gdClockSeparatorTv, gdHoursTv, gdHrsTv, gdJoinIv, gdJoinTv, gdLiveTv, gdMarginV,
			gdMinsTv, gdMinutesTv, gdRightIcon, gdSecondsTv, gdSecsTv, gdStartingSoonTv, gdSubtitleTv, gdTitleTv, goLiveIv,
			historySectionTitleTv, live_moment_fue_layout, live_moment_fue_step1_layout, live_moment_fue_step2_layout,
			live_moment_fue_step3_layout, liveSectionTitle, liveSectionTitleTv, ok_btn, playHintBg, playHintTv,
			profileCardView, rvFriendsOnline, rvHistory, rvLive, schoolRankingImage, task_done_tv, task_number, title_tv,
			userProfileImageView, userUsername},
		{R.layout.fragment_own_school, backImageView, channelNameTv, channelPicIv, countryEmojiTv, countryNameTv,
			followerCountTv, heartCountTv, liveCountTv, membersRecyclerView},
		{R.layout.fragment_player, progressLayout, skipTextView, surfaceView, timerTextView, videoFrame},
		{R.layout.fragment_polymorphic_group, add_contacts_button, admins_layout, admins_recycler_view, back_button,
			contacts_selection_layout, createGroupButton, delete_group_button, delete_group_button_layout,
			description_edittext, edit_admins_btn, group_pic_add_group, group_settings_layout, groupinfo_cameraOverlay,
			groupinfo_layout, name_edittext, select_contacts_recycler_view, selected_contacts_recycler_view, title_text,
			title_text_hint, username_edittext},
		{R.layout.fragment_profile, 2131296407, 2131296690, 2131296692, 2131296693, 2131296750, 2131296814, 2131296817,
			2131296823, 2131296889, 2131296895, 2131297229, 2131297230, 2131297231, 2131297297, 2131297415, 2131297419,
			2131297422, 2131297586, 2131297632, 2131297649, 2131297655, 2131297658, 2131297940},
		{R.layout.fragment_profile_input, camera_preview, 2131296474, 2131296625, 2131296730, 2131296875, 2131297308,
			2131297502, 2131297585, 2131297589, 2131297623, 2131297754, 2131297771, 2131297861},
		{R.layout.fragment_profile_screen_name, 2131297584, 2131297623, 2131297748},
		{R.layout.fragment_ranked_schools, btnRankedSchoolsBack, followersCountView1, followersCountView2,
			followersCountView3, heartsCountView1, heartsCountView2, heartsCountView3, schoolBenefitsRecyclerView1,
			schoolBenefitsRecyclerView2, schoolBenefitsRecyclerView3, schoolCountryView1, schoolCountryView2,
			schoolCountryView3, schoolNameTextView1, schoolNameTextView2, schoolNameTextView3},
		{R.layout.fragment_received_friend_requests, btnReceivedFriendRequestsBack, topLayout,
			txtReceivedFriendRequestsTitle, userlistView},
		{R.layout.fragment_school_moments, channelAndSchoolDetailsImage, channelAndSchoolDetailsLayout,
			channelAndSchoolDetailsName, channelDetailsBackButton, channelDetailsDescription, channelDetailsFollowersCount,
			channelDetailsIsFeatured, channelMomentsRecyclerView, schoolAndChannelDetailsMomentsCount,
			schoolAndChannelDetailsOwner, schoolDetailsOwnerAvatar},
		{R.layout.fragment_schools, back_iv, emoji_country_tv, flag_1_tv, flag_2_tv, flag_3_tv, hearts_count_tv,
			no_school_tv, own_school_view, school_avatar_iv, school_hearts_1_tv, school_hearts_2_tv, school_hearts_3_tv,
			school_name_1_tv, school_name_2_tv, school_name_3_tv, school_name_tv, schools_recycler, student_count_1_tv,
			student_count_2_tv, student_count_3_tv, student_count_tv, top_3_layout},
		{R.layout.fragment_shop_new, back_from_shop, hearts_available, shop_content, shop_hearts_list, shop_others_list},
		{R.layout.fragment_unlock_school_request, back_iv, bottom_sheet_layout, cancel_tv, drag_view, parent_layout,
			recycler_view, request_permission_tv, root_bottom_sheet, search_et, search_group},
		{R.layout.fragment_user_name_input, send_progress_bar, top_layout, username_input, username_submit_button,
			valid_characters_hint_text},
		{R.layout.friend_dialog_view, block_friend_button, friend_pic_imageview, friend_screen_name, friend_user_name},
		{R.layout.friend_item, go_live_image, go_live_layout, go_live_online_icon, go_live_online_text,
			group_list_friend_avatar, group_list_friend_avatar_layout, group_list_friend_group_size, group_list_friend_name,
			group_list_friend_sub_name, group_list_items_layout},
		{R.layout.friend_item_new, friends_item_layout, image_view_friend_avatar, text_view_friend_display_name,
			text_view_is_live, view_is_online},
		{R.layout.game_item, game_iv},
		{R.layout.game_message_layout, game_message_text},
		{R.layout.game_next_challenge_view, game_emoji_next_turn_emoji, next_challenge_description, next_challenge_gif,
			next_challenge_next_btn, next_challenge_wait_for_friend, next_message_time_text},
		{R.layout.game_preview, game_cancel_tv, game_continue_tv, game_desc_tv, game_preview_bg_iv, game_preview_iv},
		{R.layout.game_rate_layout, header_send_btn, rate_swipe_iv, rate_text, turn_data_title_tv, turn_data_tv,
			vote_seekbar},
		{R.layout.game_rate_result, back_to_chat, rate_results_username_tv, rate_results_wait_for_score_tv,
			seekbar_label, seekbar_result, seekbar_result_layout},
		{R.layout.game_request_dialog, game_request_cancel_btn, game_request_ok_btn, game_request_title_tv},
		{R.layout.game_result_item, hearts_text_tv, iv_trophy, result_position_tv, result_user_name_tv},
		{R.layout.game_results_layout, btn_end_game, btn_play_another_game, btn_play_another_round,
			game_results_recycler, game_results_title_iv, game_results_title_tv, results_invite_btn, results_invite_tv},
		{R.layout.game_spotlight_answer_question, spotlight_next_question_button, spotlight_question_text},
		{R.layout.game_spotlight_choose_questions, choose_questions_recycler, spotlight_choose_questions_title,
			spotlight_send_questions_button},
		{R.layout.game_spotlight_question_item, question_selected_check_bx, spotlight_question_tv},
		{R.layout.game_timer_view, game_timer_background, game_timer_text},
		{R.layout.game_trivia_layout, answer1Center, answer1CorrectIv, answer1Indicator, answer1Left, answer1Right,
			answer1WrongIv, answer2Center, answer2CorrectIv, answer2Indicator, answer2Left, answer2Right, answer2WrongIv,
			answer3Center, answer3CorrectIv, answer3Indicator, answer3Left, answer3Right, answer3WrongIv, answer4Center,
			answer4CorrectIv, answer4Indicator, answer4Left, answer4Right, answer4WrongIv, item1, item2, item3, item4,
			questionText},
		{R.layout.groups_item, group_icon, group_title, member_count_text_view, separator_view, tick_image_view},
		{R.layout.heart_image_layout},
		{R.layout.hint_item_moment_wall},
		{R.layout.hint_layout, hint},
		{R.layout.invite_fragment, all_schools_divider, all_schools_layout, all_schools_recycler,
			backnavigation_imageview_share_review, contacts_recycler, groups_divider, groups_layout, groups_recycler,
			invite_count, invite_layout, invite_nested, messenger, school_divider, school_recycler, schools_layout, sms,
			start_tv, title_tv, whatsapp},
		{R.layout.invite_school_item, facebook, invite_layout, invite_view_separator, sms, whatsapp},
		{R.layout.join_request_dialog_layout, cover_picture_iv, dialog_invite_back_btn, dialog_invite_close_btn,
			text_username},
		{R.layout.joiner_item, avatar_iv},
		{R.layout.language_list_item, language_name, language_root_layout, language_selection_root_layout},
		{R.layout.live_bottom_sheet, cancel_tv, exit_tv, game_tv, live_tv},
		{R.layout.live_moment_share_dialog, cancelContainer, colabContainer, copyLinkContainer, facebookContainer,
			reportViolationContainer},
		{R.layout.liveringer_item, avatar_iv, selection_iv, separator_view, username_tv},
		{R.layout.main_screen, add_school_button, add_school_container, delete_school_request,
			delete_school_request_text, error_connection_text_view, error_connection_title_view,
			error_connection_view_layout, merging_moment_text, merging_moments_layout, preview_loading_moment_screen,
			profile_card_view, profilePictureView, progress_bar_connection, root_container, update_app_button,
			uploading_school_icon, 2131297721},
		{R.layout.moment_full_view, active_moment_layout, animations_view, available_hearts, btn_close, btn_send_text,
			cardLayout, chat_emoji_button, chat_input_container, chat_input_edittext, chat_input_layout, chat_lisview,
			close_gamelist, current_online_users_tv, demo_mode_textview, emojicons, emojicons_fragment_container,
			flip_camera_bg, game_container, game_emoji_answer_btn, game_info, game_list, game_select_layout, gamelist_title,
			games_img, games_img_bg, hearts_count_tv, hearts_logo, img_answer_0, img_answer_2, img_answer_3, img_answer_4,
			img_answer_5, img_answer_6, img_indicator_0, img_indicator_2, img_indicator_3, img_indicator_4, img_indicator_5,
			img_result_0, img_result_2, img_result_3, img_result_4, img_result_5, img_result_6, indicator_container_1,
			indicator_container_2, indicator_container_3, indicator_container_4, indicator_container_5,
			indicator_container_6, interlocutorSubscriberViewContainer1, interlocutorSubscriberViewContainer2,
			interlocutorSubscriberViewContainer3, interlocutorSubscriberViewContainer4,
			interlocutorSubscriberViewContainer5, interlocutorSubscriberViewContainer6, invitation_avatar_img,
			invitation_close_btn, invitation_message_text, invitation_tag_text, invitation_view_btn, invite_framelayout,
			invite_img, invite_img_bg, item_buy_button, item_buy_layout, item_description, item_image, item_name,
			item_progress_bar, joiners, live_user_result_1, live_user_result_2, live_user_result_3, live_user_result_4,
			live_user_result_5, live_user_result_6, live_viewport_user_1, live_viewport_user_2, live_viewport_user_3,
			live_viewport_user_4, live_viewport_user_5, live_viewport_user_6, live_viewport_user_answer_emoji_1,
			live_viewport_user_answer_emoji_2, live_viewport_user_answer_emoji_3, live_viewport_user_answer_emoji_4,
			live_viewport_user_answer_emoji_5, live_viewport_user_answer_emoji_6, live_viewport_user_emoji_content_1,
			live_viewport_user_emoji_content_2, live_viewport_user_emoji_content_3, live_viewport_user_emoji_content_4,
			live_viewport_user_emoji_content_5, live_viewport_user_emoji_content_6, live_viewport_user_own,
			live_viewport_user_own_answer_emoji, ll_emoji_slide, moment_invitation_layout, moment_join_layout,
			moment_view_layout, multi_button, own_username_tv, poor_network_layout, poor_network_textview,
			previewUserContainer, profile_avatar, profile_view_layout, quit_btn, round_info_textview, skip_challenge,
			sound_img, sound_img_bg, sounds_layout, sounds_recycler, spotlight_background, tallevex_username_0,
			tallevex_username_1, tallevex_username_2, tallevex_username_3, tallevex_username_4, tallevex_username_5,
			tallevex_username_6, tallevex_username_pop_1, tallevex_username_pop_2, tallevex_username_pop_3,
			tallevex_username_pop_4, tallevex_username_pop_5, tallevex_username_pop_6, tallevex_username_text_1,
			tallevex_username_text_2, tallevex_username_text_3, tallevex_username_text_4, tallevex_username_text_5,
			tallevex_username_text_6, tv_emoji_slide_content, txt_indicator_1, txt_indicator_2, txt_indicator_3,
			txt_indicator_4, txt_indicator_5, txt_indicator_6, unlock_item_view, viewport_0, viewport_0_layout, viewport_1,
			viewport_1_layout, viewport_2, viewport_2_layout, viewport_3, viewport_3_layout, viewport_4, viewport_4_layout,
			viewport_5, viewport_5_layout, viewport_6, viewport_6_layout},
		{R.layout.moment_full_view_kb_open},
		{R.layout.moment_item, hearts_tv, join_tv, live_tv, profile_pic_image, school_hearts_tv, school_iv,
			school_join_tv, school_live_tv, school_moment_cv, school_name_tv, school_time_ago_tv, school_user_iv,
			school_username_tv, school_watchers_tv, shared_with_tv, time_ago_tv, user_moment_cv, username_tv, users_linear,
			viewers_tv},
		{R.layout.moments_footer_view, invite_friends_ll, tallevex_moments_fb_messenger, tallevex_moments_sms,
			tallevex_moments_whats_app},
		{R.layout.moments_list_item, moment_play_image_layout, moments_list_item_hearts_count,
			moments_list_item_host_profile_bt_image, moments_list_item_host_username, moments_list_item_layout,
			moments_list_item_pic, moments_list_item_status_layout, moments_list_item_tag, moments_list_item_tv_status,
			moments_list_item_viewer_count},
		{R.layout.new_moment_invitation_dialog, accept_button, invited_contact_profile_pic, moment_invitation_moment_tag,
			moment_invitation_source, moment_invitation_subscription, reject_button},
		{R.layout.own_school_item, iv_school, iv_selected, separator_view, tv_school_name, tv_school_year, tv_status,
			tv_student_count},
		{R.layout.permission_explanation_dialog, allow_explicitly_permission, btn_cancel, btn_confirm, btn_ok_popup,
			cancel_button, fue_take_me_there_button, ok_button, permission_not_now_button, permission_text,
			permissionSettingsTxt, text_description_for_the_popup, tv_desc},
		{R.layout.permissions_layout, cameraImageTextView, cameraTextView, contactsImageTextView, contactsTextView,
			continueTextView, microphoneImageTextView, microphoneTextView, skipTextView},
		{R.layout.phonebook_contact_item, invite_tv, name_tv},
		{R.layout.profile_input_activity_layout, content_frame},
		{R.layout.publish_all_schools_dialog, cancel_btn, publish_all_schools_title_tv, purchase_btn,
			purchase_more_hearts_button},
		{R.layout.rating_view, etFeedBack, ratingBar, ratingDoneBtn, ratingSendBtn, 2131296723, 2131297454, 2131297455,
			2131297459},
		{R.layout.received_friend_requests_list_item, lr_user_accept_button, lr_user_avatar, lr_user_decline_button,
			lr_user_name, lr_user_sub_name},
		{R.layout.report_confirmation_dialog, button_cancel, button_send, confirmation_popup_text},
		{R.layout.school_confirmation_dialog, cancel_school_button, confirm_school_button, school_name_text_view,
			text_view_grade_letter},
		{R.layout.school_grade_item, gradeTextView, gradeView},
		{R.layout.school_item, masterImage, schoolName, sexPartnerItem, usersCountTextView, usersText},
		{R.layout.school_list_item, separator_view, tv_flag, tv_position, tv_school_name, tv_student_counts, 2131297037,
			2131297544},
		{R.layout.school_student_item, iv_avatar, tv_add_friend, tv_hearts, tv_name},
		{R.layout.settings_activity_layout, back_image_button, blocked_users_button, change_school_button,
			privacy_policy_button, setting_all_schools_imageView, setting_all_schools_relativeLayout,
			setting_all_schools_textView, setting_global_imageView, setting_global_relativeLayout, setting_global_textView,
			setting_mute_relativeLayout, setting_mute_switch, setting_mute_textView, setting_own_school_imageView,
			setting_own_school_relativeLayout, setting_own_school_textView},
		{R.layout.shop_hearts_item, item_layout, item_price_text, item_title_text},
		{R.layout.shop_hearts_view, close_button, items_list, my_hearts_count_text},
		{R.layout.sound_item_layout, sound_item_button, sound_locked},
		{R.layout.start_view, camera_flip, coachmarkclose, coachmarkLayout, coachmarkNavigationImageDown,
			coachmarkNavigationImageUp, coachmarkRootLayout, coachmarksTutorialButtonLayout, coachmarkTextView,
			coachmarkTutorialButton, commit_button, count_down_layout, countdown_text, l_camera_preview,
			rootLayoutScreenContainer, snap_cancel, start_view, tag_input, tag_input_cancel_btn, tag_input_layout},
		{R.layout.unfollow_confirmation_dialog, no_button, title_textView, unfollow_button},
		{R.layout.user_control_dialog},
	};

	/**
	 * Every row of LAYOUTS is checked in one pass. A row holding only a layout id, such as
	 * black_bg_view or user_control_dialog, checks nothing but that the layout inflates without
	 * throwing.
	 */
	@Test
	public void everyLayoutInflatesWithTheViewsItsClassesFind() {
		// Inflation goes through a theme wrapper carrying R.style.AppTheme. Layouts that resolve
		// theme attributes, or that use AppCompat widgets, can fail against a bare application
		// context with no theme. The wrapper gives them the attributes an app activity would
		// provide, so a failure here points at the layout rather than the test's context.
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		// Failures are collected here rather than asserted at once. Only an empty list at the end
		// lets the test pass. Each entry is a whole line of the final message, beginning with the
		// layout's entry name.
		List<String> failures = new ArrayList<>();
		// Rows differ in length. row[0] is always the layout resource, and row.length may be 1, in
		// which case the inner loop does not run.
		for (int[] row : LAYOUTS) {
			// The layout's entry name is looked up before inflating. A message can then name the
			// layout, such as "benefit_item", even when inflate itself throws and no tree exists.
			String layout = context.getResources().getResourceEntryName(row[0]);
			// The try covers both the inflation and every id lookup in the row. An exception from
			// either ends that row's checks, records one failure and moves on to the next row.
			try {
				// A fresh FrameLayout is passed as parent with attachToRoot false. The root's
				// layout_width and layout_height are then resolved into real LayoutParams, as when
				// the layout is used inside a screen. The return value is still the layout's own
				// root, not the frame, and the frame is discarded afterwards.
				View root = LayoutInflater.from(context).inflate(row[0], new FrameLayout(context), false);
				// Counting from 1 skips row[0], the layout itself. For a row of eight entries,
				// indexes 1 to 7 are looked up.
				for (int i = 1; i < row.length; i++) {
					// findViewById searches the root and all its descendants, including views
					// brought in by include tags during inflation. An id on the root view
					// therefore counts as found. The lookup is by value, so a numeric entry in the
					// table is checked exactly like a named R.id constant.
					if (root.findViewById(row[i]) == null) {
						// The message gives the layout and the missing id by entry name, for
						// example "fragment_main: no view gdBanner". If an entry is not a resource
						// id at all, getResourceEntryName throws a NotFoundException, a
						// RuntimeException. The catch below records it in place of the remaining
						// ids of that row.
						failures.add(layout + ": no view " + context.getResources().getResourceEntryName(row[i]));
					}
				}
			} catch (RuntimeException e) {
				// Inflation failures commonly arrive wrapped, as an InflateException around the
				// exception that actually occurred. The walk starts from the caught exception
				// itself, so an exception with no cause is reported as is.
				Throwable cause = e;
				// Each step follows getCause until it returns null. The recorded throwable is the
				// innermost one, which names the class or attribute that failed rather than the
				// wrapper.
				while (cause.getCause() != null) {
					cause = cause.getCause();
				}
				// The cause's toString gives its class name and message after the layout name.
				// Only RuntimeException is caught, so an Error thrown during inflation escapes the
				// loop and ends the test without the collected report.
				failures.add(layout + ": " + cause);
			}
		}
		// The message leads with the count and then one failure per line: two failures read "2
		// failures:" followed by two lines. The message is built on every run, but assertTrue
		// shows it only when the list is not empty.
		assertTrue(failures.size() + " failures:\n" + String.join("\n", failures), failures.isEmpty());
	}

	/**
	 * The resource is checked through the same bare number that the existing comment says the code
	 * embeds in its resource URI. A change in resource numbering then shows up here instead of at
	 * play time.
	 */
	@Test
	public void theRingtoneTheCodeNamesByNumberIsARawSound() throws Exception {
		// No theme is needed, because this test only queries resource tables and opens a stream;
		// nothing is inflated.
		Context context = RuntimeEnvironment.getApplication();
		// utils/media/TalleVexMedia and ui/TalleVexNotification use android.resource://com.tallevex.carmen/2131689478
		assertEquals("raw", context.getResources().getResourceTypeName(2131689478));
		// openRawResource throws a NotFoundException when no resource has this id.
		// try-with-resources closes the stream whether or not the read succeeds.
		try (InputStream in = context.getResources().openRawResource(2131689478)) {
			// read() returns -1 only at end of stream. A result of 0 or more proves the resource
			// holds at least one byte, so an empty raw file would fail here.
			assertTrue(in.read() >= 0);
		}
	}
}
