/*
 * Builds share text for three screens chosen by the PAGE_CODE constants and passes it to the
 * clipboard, to SMS, or to an installed messaging or social app. getMessageForPage picks the base
 * text and fills in the baby's name, which getBabyName reads from PrefManager.getBabyInfo. Most
 * senders then append extras by page: the main page gets the download-link block, the growth page
 * gets the caller's placeLink, and other pages send the message alone. Each app-specific sender
 * first checks that the target package is installed and shows a Toast instead when it is not.
 */
package com.calromex.moabebe.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.widget.Toast;

import com.kakao.kakaolink.KakaoLink;
import com.kakao.kakaolink.KakaoTalkLinkMessageBuilder;
import com.calromex.moabebe.R;
import com.calromex.moabebe.model.BabyInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ShareSNS {

	/**
	 * Page codes accepted by every method here; getMessageForPage returns "" for any other value.
	 */
	public final static int PAGE_CODE_MAIN = 0;
	public final static int PAGE_CODE_NOTE = 1;
	public final static int PAGE_CODE_GROWN = 2;

	private static final String mainMessage = "태아초음파영상부터 아기성장정보까지! 초보엄마아빠를 위한 출산육아의 모든 것, 모아베베와 함께 시작하세요.";
	/**
	 * Both %s placeholders are filled with the same baby name.
	 */
	private static final String noteMessageFormat = "%s 이의 성장을 축하해주세요!\n오늘 %s이의 초음파 영상을 확인할 수 있어요.\n매일 건강하게 자랄 수 있도록\n응원해주실거죠?";
	private static final String grownMessageFormat = "사랑하는 %s, 오늘은 얼마나 자랐을까요? 매일 성장하는 아기를 사랑으로 응원해주세요.";
	private static final String imageUrl = "http://app.babycare.example/resources/images/baby_37_3.png";

	public static void copyClipBoard(Context context, int pageCode,
			String placeLink) {
		String message = getMessageForPage(context, pageCode);

		String contents = "";
		// Main adds the download block, growth adds a newline and placeLink, and note copies the
		// message alone; an unknown code copies "".
		if (pageCode == PAGE_CODE_MAIN) {
			contents = message + getDownloadLink();
		} else if (pageCode == PAGE_CODE_GROWN) {
			contents = message + "\n" + placeLink;
		} else {
			contents = message;
		}

		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// "label" is only the clip's description; the pasted text is contents.
		ClipData clip = ClipData.newPlainText("label", contents);
		clipboard.setPrimaryClip(clip);

		Toast.makeText(context,
				context.getString(R.string.msg_share_sns_copy),
				Toast.LENGTH_SHORT).show();
	}

	public static String getBabyName(Context context) {
		BabyInfo babyInfo = PrefManager.getBabyInfo(context);
		String name = "";
		if (babyInfo != null) {
			// String.format with "%s" turns a null name into the text "null". With no stored baby
			// record the name stays "".
			name = String.format("%s", babyInfo.getName());
		}
		return name;
	}

	public static String getDownloadLink() {
		StringBuilder contents = new StringBuilder();
		// The block starts with two newlines so the links form a separate paragraph after the
		// message.
		contents.append("\n\n*다운로드*");
		contents.append("\n>>안드로이드 https://goo.gl/nHlhAF");
		contents.append("\n>>ios https://goo.gl/ovcgHd");
		return contents.toString();
	}

	public static String getMessageForPage(Context context, int pageCode) {
		String message = "";
		if (pageCode == PAGE_CODE_MAIN) {
			message = mainMessage;
		} else if (pageCode == PAGE_CODE_NOTE) {
			// getBabyName runs twice, and each call re-reads and re-parses the stored baby record.
			message = String.format(noteMessageFormat, getBabyName(context),
					getBabyName(context));
		} else if (pageCode == PAGE_CODE_GROWN) {
			message = String.format(grownMessageFormat, getBabyName(context));
		}
		return message;
	}

	public static void sendFacebook(Context context, int pageCode,
			String placeLink) {
		boolean isExist = false;
		String url = "";
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");

		if (pageCode == PAGE_CODE_MAIN) {
			// EXTRA_TEXT carries a fixed web address for main, the filled note message for note,
			// and placeLink for growth; any other code sends "".
			url = "https://www.babycare.example/v2";
		} else if (pageCode == PAGE_CODE_NOTE) {
			url = String.format(noteMessageFormat, getBabyName(context),
					getBabyName(context));
		} else if (pageCode == PAGE_CODE_GROWN) {
			url = placeLink;
		}

		intent.putExtra(Intent.EXTRA_TEXT, url);

		PackageManager pm = context.getPackageManager();
		// This lists every activity that accepts a text/plain SEND. The first whose package name
		// starts with the Facebook app package is pinned with setPackage, so the share goes
		// straight to it without a chooser.
		List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfoItem : resolveInfo) {
			String packageName = resolveInfoItem.activityInfo.packageName;
			if (packageName.toLowerCase().startsWith("com.facebook.katana")) {
				intent.setPackage(packageName);
				isExist = true;
				break;
			}
		}

		if (!isExist) {
			Toast.makeText(context, "페이스북이 설치되어있지 않습니다.",
					Toast.LENGTH_SHORT).show();
		} else {
			context.startActivity(intent);
		}
	}

	public static void sendKakaoLink(Context context, int pageCode,
			String placeLink) {
		String message = "";
		PackageManager packageManager = context.getPackageManager();
		Intent executeIntent = packageManager
				.getLaunchIntentForPackage("com.kakao.talk");
		// A null launch intent is taken to mean the app is not installed; the intent is only
		// checked and never started.
		if (executeIntent == null) {
			Toast.makeText(context, "카카오톡이 설치되어있지 않습니다.",
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				final KakaoLink kakaoLink = KakaoLink.getKakaoLink(context);
				final KakaoTalkLinkMessageBuilder kakaoTalkLinkMsgBuilder = kakaoLink
						.createKakaoTalkLinkMessageBuilder();

				message = getMessageForPage(context, pageCode);

				kakaoTalkLinkMsgBuilder.addText(message);

				// Every Kakao Talk message carries the same image, sent at 245 by 324.
				kakaoTalkLinkMsgBuilder.addImage(imageUrl, 245, 324);
				if (pageCode == PAGE_CODE_MAIN) {
					kakaoTalkLinkMsgBuilder.addAppButton(
							context.getResources()
									.getString(R.string.text_go_app)).build();
				} else if (pageCode == PAGE_CODE_GROWN) {
					// Only growth links to placeLink as a web link; main and all other codes get
					// an in-app button.
					kakaoTalkLinkMsgBuilder.addWebLink(
							context.getResources().getString(
									R.string.text_go_grown), placeLink);
				} else {
					kakaoTalkLinkMsgBuilder.addAppButton(
							context.getResources()
									.getString(R.string.text_go_app)).build();
				}

				kakaoLink.sendMessage(kakaoTalkLinkMsgBuilder, context);
			} catch (Exception e) {
				// Any exception from the KakaoLink SDK is printed, and nothing is sent.
				e.printStackTrace();
			}
		}
	}

	public static void sendKakaoStory(Context context, int pageCode,
			String placeLink) {
		PackageManager manager = context.getPackageManager();

		Intent intent = manager.getLaunchIntentForPackage("com.kakao.story");
		if (intent == null) {
			Toast.makeText(context, "카카오스토리가 설치되어있지 않습니다.",
					Toast.LENGTH_SHORT).show();
		} else {
			// MAIN adds the download links and GROWN placeLink. Other pages post their message alone.
			String post = null;
			if (pageCode == PAGE_CODE_MAIN) {
				try {
					String message = getMessageForPage(context, pageCode)
							+ getDownloadLink();
					// The text is URL-encoded as UTF-8 so spaces, newlines and Hangul survive
					// inside the query parameter; UTF-8 is a charset every Java runtime must
					// support.
					post = URLEncoder.encode(message, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if (pageCode == PAGE_CODE_GROWN) {
				try {
					String message = getMessageForPage(context, pageCode)
							+ "\n" + placeLink;
					post = URLEncoder.encode(message, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				try {
					post = URLEncoder.encode(getMessageForPage(context, pageCode), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			StringBuilder sb = new StringBuilder();
			// The storylink URI carries the encoded post, the package id, the app version, a fixed
			// apiver of 1.0, the app name, and an empty urlinfo.
			sb.append("storylink://posting?post=")
					.append(post)
					.append("&")
					.append("appid=")
					.append(context.getPackageName())
					.append("&")
					.append("appver=")
					.append(CommonUtil.getAppVersion(context))
					.append("&")
					.append("apiver=1.0&")
					.append("appname=")
					.append(context.getResources().getString(R.string.app_name))
					.append("&").append("urlinfo=");

			Uri uri = Uri.parse(sb.toString());
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	public static void sendLine(Context context, int pageCode, String placeLink) {
		PackageManager packageManager = context.getPackageManager();
		Intent executeIntent = packageManager
				.getLaunchIntentForPackage("jp.naver.line.android");
		if (executeIntent == null) {
			Toast.makeText(context, "라인이 설치되어있지 않습니다.", Toast.LENGTH_SHORT)
					.show();
		} else {
			String post = null;

			if (pageCode == PAGE_CODE_MAIN) {
				try {
					String message = getMessageForPage(context, pageCode)
							+ getDownloadLink();
					post = URLEncoder.encode(message, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if (pageCode == PAGE_CODE_GROWN) {
				try {
					String message = getMessageForPage(context, pageCode)
							+ "\n" + placeLink;
					post = URLEncoder.encode(message, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				try {
					post = URLEncoder.encode(getMessageForPage(context, pageCode), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			StringBuilder sb = new StringBuilder();
			// LINE receives the encoded text as the path segment after msg/text/.
			sb.append("line://msg/text/").append(post);

			Uri uri = Uri.parse(sb.toString());
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	public static void sendSMS(Context context, int pageCode, String placeLink) {
		String message = getMessageForPage(context, pageCode);

		if (pageCode == PAGE_CODE_MAIN) {
			message = message + getDownloadLink();
		} else if (pageCode == PAGE_CODE_GROWN) {
			message = message + "\n" + placeLink;
		}

		// From KitKat on, a text/plain SEND is pinned to the default SMS app when there is one; if
		// none is set the intent is left unpinned. Older versions open an sms: VIEW intent with
		// the text in the sms_body extra.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(context);

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);

			if (defaultSmsApp != null) {
				sendIntent.setPackage(defaultSmsApp);
			}
			context.startActivity(sendIntent);
		} else {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setData(Uri.parse("sms:"));
			sendIntent.putExtra("sms_body", message);
			context.startActivity(sendIntent);
		}
	}
}
