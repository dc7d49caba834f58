/*
 * Builds and manages an Android view tree that stacks a web view under a full-size loading screen,
 * inside a content layout centred on a black root. createContentView must run first, because it
 * fills every view field that the other methods dereference; show, hide, rotate and resize calls
 * do not check for null. The loading screen shows a centred image and, in its bottom-right corner,
 * a percentage text with a watermark and a separate indicator image that callers turn through
 * rotateLoadingImageView. The centred image comes from a cached file chosen by orientation and
 * scaled to fit 90% of the display, falling back to the application icon. Callers can also resize
 * the content layout, toggle the overlay, and free or drop the web view.
 */
package org.welnofen.lib.propeller;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Holds the views built by createContentView so later calls can update them; each view field stays
 * null until that call.
 */
class PropellerSDKResources {

	/* Loading screen constants. */
	private static final float LOADING_SCREEN_IMAGE_CANVAS_RATIO = 0.90f;
	/**
	 * Passed to TextView.setTextSize, which treats the value as scaled pixels.
	 */
	private static final float LOADING_SCREEN_LOADING_TEXT_SIZE = 22.0f;
	/**
	 * White at alpha 160 of 255, so the percentage text is partly see-through over the loading
	 * background.
	 */
	private static final int LOADING_SCREEN_LOADING_TEXT_COLOR = Color.argb(160, 255, 255, 255);
	/**
	 * Encoded image data turned into the rotating indicator bitmap by
	 * PropellerSDKUtil.getBitmapFromBase64String in createLoadingScreenLayout.
	 */
	private static final String LOADING_IMAGE_ANIMATION = "iVBORw0KGgoAAAANSUhEUgAAADwAAABBCAYAAACNQMdtAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyhpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMDE0IDc5LjE1Njc5NywgMjAxNC8wOC8yMC0wOTo1MzowMiAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTQgKE1hY2ludG9zaCkiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6ODRFMDJEODM1Q0QyMTFFNDg0MkZFMTBEODJFQjk0MkEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6ODRFMDJEODQ1Q0QyMTFFNDg0MkZFMTBEODJFQjk0MkEiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDo4NEUwMkQ4MTVDRDIxMUU0ODQyRkUxMEQ4MkVCOTQyQSIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDo4NEUwMkQ4MjVDRDIxMUU0ODQyRkUxMEQ4MkVCOTQyQSIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PpjyuK4AAAlSSURBVHja3JtLjBxXFYarq6rn4elp24lnxmTsGCdAHPMKCkiAeAgSQEkUQCCQEAhYJUoE7FjBhg2bILLKCiEhNmTDQ7DgsUABK5AHCgZLTuw8sBMnJhl7PDPunu7p6qrKvfJ35KOrutXdM9UjZ650NN3T1VX3v+ec//z3VHUtz/Ngm0bN2F5jTd63jF0ItnnUthGwgG4YWzA2b2za2GvGzhtb2YmA3XHY2LsAftbYq8be2MmA7YiNHQF4F9CneL0jAcu40dgtxiaNXTb27Di8fS0BDsjt95HrdryIVTbC4Noarxs7Ycx6YYMwP7KTAdvxf2MvQWRrxm6qEvS1CFhC+aKxKUC/HduxgO04bSwivNeN3Wrs+p0MeJWctl7uk9PvMVZXImZHAZZ8jgHXJa/foer3oZ0GeA2gIaDbxhaNzRhL0OZ3XCuA30Y4bmV00NgTvE/J6xt5f9zYDcY+N4qsq2IsEl423PZDME8a+0UF524hSCRvO2w8XsDLx4x9nXw/Pk7ANjo+Zex21NEe/mel4Tljv6pIDyfO+5SQ3ov0PGPsJF62RPe/qgFbQF8w9lGUkGXQZbZ4PSbyYy5exdigNOlh3+9TWvssdfrjeHq9KsD2hN8wdjPC4GWHUK4z9g92O1WNHl6tKeD2/S51zBILPGvsw8b+ulXAlnweNHYnq3caoEJ6bSZjJ/LbismvX+DhPpFWJ+RXiIQezjjBImyKpS1hPGzsHvaqSzCl9mwPFfQEx4xb72cAbqg876nj37/ZsmQp/yHKwHNcSIDW8HaiysaTYyhvdc88Q6W6+mpudi99kPQaCbD17E+M7YYJY+d7XcIoAvC5qveuiiQjJ6zldaTe5wr8LkJ7JMA/AOw5B2wEUK2A7OevsLpVjwlf80LNP+Z1rmr1vlEAf4c96NkCsAnAQnXRDNYex5gqIK1ApZWE/QTzkFK212FyL+DbjH1elRz3AmvObqVGGI2jzRohaHoDjmuwMKlDarODAFtvPkBNS5wtWAzYDifLVW3sBePpMu5h0n0PU4vn59Wc5LMJvl8K+Iu0VC4UeDcFcOwsRO4wddVNvXyAKJHjiqKgWQbYhsRdyLVagedb5IbOqZCF6BWFTwW5u98TOTK/ZfbIh9ADRbXaC/hjxg5ASDXn5H28W1dsKN7t4+HZzXYhPOMg10s9ZNvhs1s5LhtGSWrAd+LFoi+ts9J1pw7KSlrAc+yBqxhNNgPrnkWsE4kztH3WPMflPsD25Idh2lrBlzqeE+iCb8PnaAVga4DIPN6VcQkJuauExRMf4HcjMpKCsiAiw7fREEZsMYG5LermD1FmOh6v1SDVwzQcVkqkZ6fMw0nBBURC9gGfAlAXfSlPGXb3FhTVBxEMrRI+EBV1VM0n8ITz5SLA0yT+qsd7PXXxDPChE97S6ViBbEYFfQP72N0FpBmoBZV2z83MK/EsTMjnq0WENE+B3ii4SFpw0gRwNWdhpjmf3T5+gNePl0hOEQaLpEFCaSkC0GWBD7NzW1YLH5QAbhcBnoH1uh7AmZpEyMQEdKo6EBPUzjY5dpTJnWRjkXA90b0NCCdTDQRX0PT4vMm55ljQzoDmxSQtp3Wnrvdiz/YrcPKyVpBHsdpAyPEzXCTHC5No80N4ep1IkoXUulwYXyRjTG2/njCe5pztAWBzwC05Zcye4+UYsJGHDVO1sQ4cddVm5UMlQBr8v81FNvBsk8/WsRZ/NenIzmsCoDN8J+aYFRYoGqIT26GNK0PEydlYedEHOPewt+RcqEBn5GVXLVSu0mUKEPN8vwhwXVWERG3q15zq4PPuLD23FafU/V5WI1FdQZ+oKCMG+W5dNdd2E8ITBc23vgMwKsjbQDUWNmDbfIiWVMz5/63+92XmsaSLc3+TOjhU4bahwm83nuwN8IaoqdTxtvBDm3MPAzajhp9S3rXc8Uljj+kJL3mIYJgF0DuSC3hCRMoCLJyMICmFUzpIx8tOK6ds8RoAlUaiXfT7gitPEzyrAdtJPs8Bm2njhgCTlu0ylgC6oZg+dCxSLd8suHrzbI3vR0MsfE462TkcUzu3b8EnjxVtnyzgOxyCytVk8pILi5aOVHlpw8JTlJMUZo6cTmOmOCRVfBCNmFa2Jft32lK2jH2TvfRpmvKFgNsFe92oQEYWAa4r8RKr88rdgFhJz0R1TTKnXzYKUMnrBTz7H2PvNPYlzm+v+083pWRiJ7ljMK8SPlfCIhsQWjW8ueFJiUw12tZY3IRF2gxZ5qp8/Zl++GeNfUTtsiyep4KSCR0j5jPHw/EAD4u0nC7pUARqE3IdC9tU2rxfsutxgaZqU3OGyLnf2CcgOimNfyj0jHoSz4J9hC90VQQsQ2zxEDWwNeSxkarjHSKjX8LoEm3C4lPqf4tKwUXkrr2h93QwoOdjQ/lvxr5CTkfqmGgAcYmXZwCQDMhHIaiI6iD1WKRo7lwvVJsOzfL6BkCNbebjPrCuh6V2PcLJ1qD6M3htAQ+GQ+jYSyMSUOCQVu7RAz4ZnAP2v8YeHUTpelhgPwNcSJjNQmrSey7LZ7mRNb0J9ZYr6anLVF9Z5gn1A8OA9QkLG9Z/Yf/Zheqtivo1qxgMQWCzeDsNxjek6TDHnB8d5ku+8PxpcOVG2kFC1D688gz5cWAAkBSwTed2SFVD8nsO8vqNsT+OolJ87c0foWUnVZP+53QSFkpAS+N+GtBpxV6dgYlfIv2eGXW34xv2xxffh71teH+N/z9MqC8M4elmcPWpua16tEFKWSb/nbFfBlceTRyNGYd4It6KhB8a+0xw5WbbKVb4u2zHzpcwsii1VRi+PuL8YtVVkd9CPFXUb64SsITpQ6ikB/GwFSrfw/vnSuq01MwVQE+oGqrLjjw6Eat7ReuE7gto5a3f1hjxNw9fBdwTatPwbXrKS0wwLKmxLSJij5KWqVJ3q5xjheu8EVT8ZMFmfuQxSU7qmvhpY/dCVK97NhvS1XyR/lKXlEh53QrG84zIlgGX3T2wz3Ldjka+WKCUanj2OUCfD7Z5jONnPLfRTLgluPocZs/Zme0jV21q/CkY86/Rxg1Yhm2N2ruJR4Kr94xaSg/HsP1FCOnpYDzPeW0bYBlWrb0X4IuoI3n8aQPPN3l9gtJznA3IWxKwC34/pWwWoHshu0le27+vUIr+xcal+1YFXDQaANePHUWq8XepSnn6pgADAAYw98JcdZFWAAAAAElFTkSuQmCC";
	/**
	 * Encoded image data turned into the watermark bitmap shown to the right of the percentage
	 * text.
	 */
	private static final String LOADING_IMAGE_WATER_MARK = "iVBORw0KGgoAAAANSUhEUgAAALQAAABaCAYAAAARg3zAAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyhpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMDE0IDc5LjE1Njc5NywgMjAxNC8wOC8yMC0wOTo1MzowMiAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTQgKE1hY2ludG9zaCkiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6NTlCODdGQ0E1Q0NBMTFFNDg0MkZFMTBEODJFQjk0MkEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6ODRFMDJEODA1Q0QyMTFFNDg0MkZFMTBEODJFQjk0MkEiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDo1OUI4N0ZDODVDQ0ExMUU0ODQyRkUxMEQ4MkVCOTQyQSIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDo1OUI4N0ZDOTVDQ0ExMUU0ODQyRkUxMEQ4MkVCOTQyQSIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PiBsShAAAAzWSURBVHja7F1rbBxXFT67Wb/Wju08bdKmcV2aRJQEERdEwqOoFRQkoDykNrSlINIfUMQPhBCVqACJCEXwAyEhioRa2iBKKaEBFQSogNqmdZKGJH0kdoKbOs3DaWw3sb1+rF+73NP5rnwzmVnvzJ2JvevzSUeWd2fv3Md3zzn33Fcin8+TQFAuSEoVCITQAoEQWiAQQgsEQmiBEFogEEILBEJogUAILRAIoQVCaIFACC0QCKEFgjiQwt/1Sq5RMhrju9JKzijpkGqPDE1KNioZi/k9tUpeU3Ii4O9WK3mXkhGf72vAic6oCX2bkq1KTsdYKVy4J4XQkWKDkh1KepTEuQ64RckvQhB6i5LvKTnp8/3VSnbFQeiLIPO5mBvggnAwUoyi3XpjJjS7pkMhfjes5FQBXuXBPfGhBQIhtEAILRCUElJFPjelpJGcSEVYvENJg1T5FcU0IgmNlumsUrK4nAidxkh1wOJdy5UcE45dUdSgzWwjS11KusuJ0M1KHlayRzhSUmAlsl/Jr8SHvhQ5JZXCj5IDt9siGRRejrwMIEsWCSG0QCCEFgiE0AKBEFogEEIvTHCEY2IhFbjYOHSFkkHhR8khS84s4ZoQyiuBDnGW4l0nPyeE5iV+71NSF+A3GjzLeAAVI7iy6FOyVsl2Ch6+4w6wlJz1zAfLjdD9Sj6k5NYQlcJrOO4XQs8JmMQ8uTIZ0h0dx+/L0uXgBd4ZCraQnCt0upRMVhkSOm9B6EmKd+PAnA8KwxROrggQzFtCCwRl4XIIShPs/1aRs2s7qKVkZbcE7mbZEZp9qWXkLPIO6kPz4vC0cGtOwGTkIwR6Qlhjfv4t8j+CoKQJXa/kCDk7jCsCEpp/+4Zwa06wQsnT5BxBIC6HgZVKHlSyVzhSUtBhOxkUujAFP0xQWlhw69iTAXu7QFA2hBYIhNACgRBaIBBCCzzAyz8n53H+OMo2FnWCgvIFr5bjJb/NEfCE18NnIs4fL0tuVfIZS+XKE358GM4+IXR5g9dDr1PyY8t0+BznR5X8LuL8cSdpUdJmmQ4f1r9LCL0wkIjAtUxSPGFb7XKcsUyHlyj3i8uxMMicg+thA97KNSWDQoFACC0Q2PkwDA7vVBRwQSqE/PNWIel2i3NnUAWFO/QxOQuvIs9fyiA2LwT3O2G0ihbYKZYlRGjdbnESOmz7L5qFV1Hm720uJ/L5t+uBzxHmdcuTBXoAh4AywqF5BV4B2YQBW9wa+iIFv7GqHtyKe3KnAtzs04QWCGRQKBAIoQUCIbRAIIQWCKEFAiG0QCCEFgiE0AKBEFoghBYIhNACgRBaIBBCCwRCaIEQWiAoNegdKx9U8m5ybrpyQ2+D5wX+Lyk5H+H7P0zOPXp6RwTvUOabT08p2UPhbs/ictxEzunzKeT/SfI+iZ6fW49y82L0f5D34eyblbyHnHMkOK/DSnaTs32+GHycnMsvh4t4li/KbFfycoAy83V7q33KmEQ+uVyvkN2J/LeQczBMMeXg6yz2KTkUIH2/ekpA+PNOJf+bjdBMrDtBJC/o7TcDSl5U8kuy2xq/Rcld5BwykqRLr+/V+xe3gohPBUybC343yMcdhO9J7FXyT9dzTOD78H0GFclnROz0SPPzSm5Wcg7E4bR2BSTcR/H72dCCjhyE0J8k5x7JNwu03xSU0nNKHgnZbh8D6XqKeLYVHelQRPWUhHBb8Tkef1byrB+hLyg56UrI3EPGGeOtLTVKPoXMfjekBv0CiDSAjOXxriQIqN/FPfxbIFqQKxVehXZvQbk4rXUehL4O5enE/2P4zI3lkFfQ8RLQ5EHQBw3Z57J6fuQbDph+L9Lv90lfWxI+FuweJTco+T4FP1dOl6O3iHJU+lj8sPWURzmYs9cg/7vd3PDKTB4JLUYF8N8mmNoRqPsNSr4cgsw3KvkGiHwe72mGmWVyLQN5GLx/7XVo6s8GfM+LyHsClbqGLt95vJ4u3S3NJLoamttEG7T4OM3ceX7EwjrlQNrFPtJIdptKvdJfaeT9uJL3K7nX0l3MgT9+5WgAZ6IoRx0UXDPaiy1Rt5I7oCAv09AmauF//hxmKgnN9UV8Pw7XhN2GxynYxsk7UamjqGCu6L/DZxxGpm+Fz3oG7+eLij6N54p1c17Cs0l0wtUg60njmevJORFIH3GVRc/f7NLmLYaGa4QJ7bVoqGWwIk+Q9/Fa1WR3jfRSpP9HQ2ldCxePYGW6Uc7H0NZhsASd4/c+31cX6WIVqidWHH8w0muDhzCA9u0Gp17Q7pYXoZlovEv3qPFZJ569F/7TGAjCA6VniszgDajYPjQkk/mvSn7teu4gzMkmZHIQRGMf8d9FvosL2gXNPIBOus4g9Ap00iEP67TWIHQCxB8yTLbtRe41yNPxmAb6Xul3wvLchfabgAZttSB0NfzZYzGWY9BVjpfRFl+BwhuB9fwAfGpPl0ObEjfZn0diiwy/tyFABluRyRz+MrF/4/PsTrwjZeRpY4B36cFIA9KZgJnV2AQ3KusaTA6C6NpUcmWtMizKBVdHD4O476qZ9nFZ2mHxzParnscRuGnyvkJwFxRWPXjKnHxvIZdDX3juPpyPCZA2wj55V3SiGBM1jfRr0dv8DgA8CV99DUiWpeC3cB2DJUnCnVkFoo6jc+mL2StRccMoG1ueq+C/b4KbkYFWP1QgElQsBpCXz3mQuwHEs9HeSZ96bUN7a4WVNQZfYTAEK+tVjnq4PQdjIvt/ldyOdhmBb838GEkVGBQmjAETN/I2kEGPNIcLxQN9fLtJYwQ8W2VehLnXGjroAOMoXJbF0LDN8IePw/3IgMgDKIsO26URy34dfzXx00ZExAaD0PzbPL5jl+yHloSeRF5XGlGTGzF46kddNiIf3Rbv0Z18m0/o8aEYCd1jdCJtbdJ+hB7Bl9uNkabuAf1IiLV1h5ITATJRYXSQJM1+mk7eQ/MEbVgeVHwChE2jUyWhIYfw/16MA3agw2ZBeF3ODOpg1DK6YYblJtCh3WWsIvuriPthgXYY9daIjqvblsv/U7KbS9DXXXiVI0zILqg7kjN4kiTX2Xbuh/nLd9LM+cJZ+I9J9Er+3aMBMzFqxLYnPcJjhToAUbjzifeTM+mgw3cbYW0qkV4avf0EGryGZmYNbwIRRqHlTwXswLP50V6HiEd1KGbCCEnmEJXRl6cymR+m4BNWQcsR51mI5ll7mqNTfoQ2B4fmiLYRBGAN8DNo6KCaI2WE/grd+1GLyMaI4etnQxS8C6GjanTINlRAn+FH6sgHa99bQHDutLdBk+ZR9qcomkO/ORx1GArBTYYKS79Wt1slypxAR51G23H+v0POJJEtloADDxkuqlmOgRgJfZ0xflsEnmT8CK1n7E7RpVfrDqIing1pTi4YJmIYmbrWx4/bjNjxG0YIJ0x4aRBadQtiu5Wo+HFo4bMGoQ+QEwPXlbQUhNfuUUdEjVGN8p+NqbGXYfzwJyiNr4FcOSiKvgi15CjZXycRJpy3GWOsPAbSh7X75EXoOmi1B9Cjo7oA/Sh6URWIwpnhqe2fuCqFZyG/ZPjrCRCqPeR7uRN+xDX6T0LD/Itmpn+78M4q9H5tEdIgX2dEDZKgeE8KrTHCi0cR0roZioMJ/SMlX6doTgSNsxwpjygat8U3wVE9MKxG1GPWsN1kxJnuMbRgF/y6ZlRwB83MFG4wohwETX3MYkDGHWErtPOEK5JjTgr0ISynFyGRoQEOkf09Jaal4jLdTd4xaa6DPdA6YQdMZhz6EVgoPQPMY6N74CrYRmuaoXz8olrtaHPbeiKMY9bBFe1B2zTBwu4rROi8MaiI+qKYnQghXQWt12+YEN0jBw3iLYc/9luLdw5AO20wzG0tPnP7kscRFcm7BjztEdZBBiG1O3y+b0EdHI7ofVzHfyFn6QKHIk8jhLeP7CaJRkDa232+b4X1O2BRT8uNespB6Z1H+6wAybebyiZp+Ix6giHOKwRYK9+P3rcWg61paI43Db+ICXc9yPRABIOYF1B4XbYmaGd3iOwIKrIWz9Yhr7b+c8qoWz1b2ucj50KE7sz0vdrvcdT9CppZc/5tCj5TaL6n2rBsfuUYtqynvJHeW8j3UnCDPYgfkGt5qteVFHFfIcAm4j6Ykk0wsSl0Lj1DyaT6GzkLU85F8M4OpFmHikj5kPQ0BsPr0bmaEd0YioDQxdZrmOsfKlzt5yY0a7AnMGbRVpDN91eVPBjArYy7HH7p63FcDm30NDlT4ANeCeh47aAxaMtENBD0wxhioa/CT6qhmR0rWWiT/RRuvbWfZdhJM/Fnfp/fAvrdiL5on35vBO9/RslrRWre+hDjhf/AXRpBp/WKHD2P8UAWVrEBnTbIIPU5dPhiNG8DBdukUKiezPsWT0MZefLz/wIMAIGAJIW6gY1gAAAAAElFTkSuQmCC";

	/* Class data members. */
	private PropellerSDKWebView mWebView;
	/**
	 * Overlay toggled between VISIBLE and GONE by showLoadingScreen and hideLoadingScreen.
	 */
	private ViewGroup mLoadingScreenLayout;
	private ImageView mLoadingScreenImageView;
	/**
	 * Parent of both the web view and the overlay; updateResourceViews resizes it, which resizes
	 * both children because they match their parent.
	 */
	private ViewGroup mContentLayout;
	/**
	 * Starts at "0%"; callers reach it through getLoadingTextView to update the progress.
	 */
	private TextView mLoadingScreenLoadingTextView;
	private ImageView mLoadingScreenWaterMarkImageView;
	private ImageView mLoadingScreenLoadingImageView;
	/**
	 * Bitmap width kept as a float so halving it in the rotate methods gives a fractional pivot,
	 * e.g. a width of 41 gives 20.5.
	 */
	private float mLoadingImageWidth;
	private float mLoadingImageHeight;

	/* Create the view containing all of the resources views. */
	public View createContentView(Context context, PropellerSDKOrientation orientation) {

		// Save reference to views that will be referenced later on.
		mWebView = createWebView(context);
		// The overlay reads COLOR_LOADING_SCREEN and the cached image data; it must be built
		// before it is added at the next step.
		mLoadingScreenLayout = createLoadingScreenLayout(context, orientation);

		// Put the web view and loading screen view into a centered container.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Centring keeps the content layout in the middle of the black root when
		// updateResourceViews makes it smaller or larger than the screen.
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		mContentLayout = new RelativeLayout(context);
		mContentLayout.setLayoutParams(layoutParams);
		// Add order sets drawing order: the overlay, added second, is drawn over the web view
		// until it is hidden.
		mContentLayout.addView(mWebView);
		mContentLayout.addView(mLoadingScreenLayout);

		// Create the base layout with a black background.
		RelativeLayout relativeLayout = new RelativeLayout(context);
		// The black shows wherever a scaled content layout leaves the root uncovered.
		relativeLayout.setBackgroundColor(Color.BLACK);
		relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		relativeLayout.addView(mContentLayout);

		return relativeLayout;
	}

	/* Create and initialize the web view object. */
	private PropellerSDKWebView createWebView(Context context) {

		// Create the web view with the loading screen background color.
		PropellerSDKWebView webView = new PropellerSDKWebView(context);
		webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		webView.enableMultiTouch(false);
		// Same color source as the overlay background. Color.parseColor throws
		// IllegalArgumentException if the stored string is not a color it can parse.
		webView.setBackgroundColor(Color.parseColor((String)PropellerSDKDynamicData.COLOR_LOADING_SCREEN.value(context)));

		return webView;
	}

	/* Create and initialize the loading screen layout object. */
	private ViewGroup createLoadingScreenLayout(Context context, PropellerSDKOrientation orientation) {

		// Create and layout loading screen layout.
		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		relativeLayout.setBackgroundColor(Color.parseColor((String)PropellerSDKDynamicData.COLOR_LOADING_SCREEN
				.value(context)));

		// Get the loading screen image, falling back to the application icon.
		Bitmap image = getLoadingScreenImage(context, orientation);
		// Fallback order is the cached orientation image, then the launcher icon decoded as a
		// bitmap, then the icon drawable drawn into a new bitmap.
		if (image == null) {
			// decodeResource returns null when the resource is not a bitmap, which is what
			// triggers the next fallback.
			image = BitmapFactory.decodeResource(context.getResources(), PropellerSDKUtil.getApplicationIconResId(context));
		}
		// An icon that is no bitmap, such as an adaptive icon, is drawn into one.
		if (image == null) {
			Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
			image = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			icon.setBounds(0, 0, image.getWidth(), image.getHeight());
			icon.draw(new Canvas(image));
		}

		// Create the loading screen image view.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(image.getWidth(), image.getHeight());
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		mLoadingScreenImageView = new ImageView(context);
		mLoadingScreenImageView.setLayoutParams(layoutParams);

		mLoadingScreenImageView.setImageBitmap(image);
		mLoadingScreenImageView.setScaleType(ImageView.ScaleType.CENTER);
		relativeLayout.addView(mLoadingScreenImageView);

		// Create the water mark image view.
		Bitmap waterMark = PropellerSDKUtil.getBitmapFromBase64String(LOADING_IMAGE_WATER_MARK);
		mLoadingScreenWaterMarkImageView = new ImageView(context);
		mLoadingScreenWaterMarkImageView.setImageBitmap(waterMark);
		mLoadingScreenWaterMarkImageView.setScaleType(ImageView.ScaleType.CENTER);
		// Right and bottom padding of 10 pixels keep the watermark off the very corner of the
		// screen.
		mLoadingScreenWaterMarkImageView.setPadding(0, 0, 10, 10);

		// Create the loading image view.
		Bitmap loadingImage = PropellerSDKUtil.getBitmapFromBase64String(LOADING_IMAGE_ANIMATION);
		mLoadingScreenLoadingImageView = new ImageView(context);
		mLoadingScreenLoadingImageView.setImageBitmap(loadingImage);
		mLoadingScreenLoadingImageView.setScaleType(ImageView.ScaleType.CENTER);

		// Recorded so both rotation paths can pivot about the middle of the indicator bitmap.
		mLoadingImageWidth = loadingImage.getWidth();
		mLoadingImageHeight = loadingImage.getHeight();

		// Create the loading view.
		mLoadingScreenLoadingTextView = new TextView(context);
		mLoadingScreenLoadingTextView.setText("0%");
		mLoadingScreenLoadingTextView.setTextSize(LOADING_SCREEN_LOADING_TEXT_SIZE);
		// A null family with BOLD selects the platform default typeface in its bold style.
		mLoadingScreenLoadingTextView.setTypeface(null, Typeface.BOLD);
		mLoadingScreenLoadingTextView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		mLoadingScreenLoadingTextView.setTextColor(LOADING_SCREEN_LOADING_TEXT_COLOR);
		// The 54-pixel top padding makes the wrapped text box taller, and with bottom-right
		// gravity the text sits at its lower edge, level with the watermark row.
		mLoadingScreenLoadingTextView.setPadding(0, 54, 0, 0);

		RelativeLayout.LayoutParams layoutBottomRightParamsText = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutBottomRightParamsText.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		layoutBottomRightParamsText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		// Text then watermark in a horizontal row, so the percentage reads just left of the
		// watermark, and the whole row is pinned to the overlay's bottom-right corner.
		LinearLayout loadingTextLayout = new LinearLayout(context);
		loadingTextLayout.setOrientation(LinearLayout.HORIZONTAL);
		loadingTextLayout.addView(mLoadingScreenLoadingTextView);
		loadingTextLayout.addView(mLoadingScreenWaterMarkImageView);
		loadingTextLayout.setLayoutParams(layoutBottomRightParamsText);
		relativeLayout.addView(loadingTextLayout);

		// Create the loading rotating image view.
		RelativeLayout.LayoutParams layoutBottomRightParamsImage = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutBottomRightParamsImage.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		layoutBottomRightParamsImage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// Also pinned bottom-right, but the 90-pixel right and 34-pixel bottom margins shift the
		// indicator left and up so it does not sit on top of the text row.
		layoutBottomRightParamsImage.setMargins(0, 0, 90, 34);

		LinearLayout loadingImageLayout = new LinearLayout(context);
		loadingImageLayout.setOrientation(LinearLayout.HORIZONTAL);
		loadingImageLayout.addView(mLoadingScreenLoadingImageView);
		loadingImageLayout.setLayoutParams(layoutBottomRightParamsImage);
		relativeLayout.addView(loadingImageLayout);

		return relativeLayout;
	}

	/**
	 * Returns null until createContentView has run.
	 */
	public TextView getLoadingTextView() {
		return mLoadingScreenLoadingTextView;
	}

	public ImageView getLoadingImageView() {
		return mLoadingScreenLoadingImageView;
	}

	/**
	 * View.setRotation exists only from Honeycomb (API 11), so older platforms rotate the drawn
	 * image with a matrix instead.
	 */
	public void rotateLoadingImageView(float rotation) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			rotateImageView(rotation);
		else
			rotateImageView11(rotation);
	}

	/**
	 * A fresh matrix is built each call, so the angle is absolute, not added to the previous
	 * rotation: passing 90 twice leaves the image at 90 degrees.
	 */
	private void rotateImageView(float rotation) {

		Matrix matrix = new Matrix();
		// setImageMatrix only takes effect with the MATRIX scale type, so this replaces the CENTER
		// type set when the view was created.
		mLoadingScreenLoadingImageView.setScaleType(ImageView.ScaleType.MATRIX);

		// Rotate around the center of the loading image.
		matrix.postRotate(rotation, (mLoadingImageWidth / 2f), (mLoadingImageHeight / 2f));
		mLoadingScreenLoadingImageView.setImageMatrix(matrix);
	}

	/**
	 * Sets the pivot to the bitmap's middle and applies an absolute angle to the whole view.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void rotateImageView11(float rotation) {
		mLoadingScreenLoadingImageView.setPivotX((mLoadingImageWidth / 2f));
		mLoadingScreenLoadingImageView.setPivotY((mLoadingImageHeight / 2f));
		mLoadingScreenLoadingImageView.setRotation(rotation);
	}

	/**
	 * Turns the display size into the area the image must fit: 1080x1920 with the 0.90 ratio
	 * becomes 972x1728 after rounding.
	 */
	private Bitmap getLoadingScreenImage(Context context, PropellerSDKOrientation orientation) {

		// Determine the image size. The image should be centered on the screen with padding around it.
		Point displaySize = PropellerSDKUtil.getDisplaySize(context);
		int displayWidth = displaySize.x;
		int displayHeight = displaySize.y;
		int imageWidth = Math.round(displayWidth * LOADING_SCREEN_IMAGE_CANVAS_RATIO);
		int imageHeight = Math.round(displayHeight * LOADING_SCREEN_IMAGE_CANVAS_RATIO);

		return getLoadingScreenImage(context, orientation, imageWidth, imageHeight);
	}

	/**
	 * Picks the cached file for the orientation category; a null category leaves the path null, so
	 * the overload below returns null and the caller falls back to the icon.
	 */
	private Bitmap getLoadingScreenImage(Context context, PropellerSDKOrientation orientation, int canvasWidth,
			int canvasHeight) {

		// Get the loading screen image filepath matching the current orientation.
		String imageFilepath = null;
		PropellerSDKOrientation orientationCategory = orientation.category(context);
		if (orientationCategory != null) {
			PropellerSDKDynamicData loadingScreenImageDynamicData = null;
			switch (orientationCategory) {
				case LANDSCAPE:
					loadingScreenImageDynamicData = PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN;
					break;
				case PORTRAIT:
					loadingScreenImageDynamicData = PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN;
					break;
				// Categories other than landscape or portrait get no image.
				default:
					return null;
			}

			// Load the cached image data.
			Bundle cachedImageData = PropellerSDKStorage.loadCachedImageData(context);
			if (cachedImageData == null) {
				return null;
			}

			// Bundle.getString returns null for an absent key, and that null passes through to the
			// null check in the next overload.
			imageFilepath = cachedImageData.getString(loadingScreenImageDynamicData.key());
		}

		return getLoadingScreenImage(context, imageFilepath, canvasWidth, canvasHeight);
	}

	/**
	 * Decodes the file in two passes: first for its size only, then at a reduced sample size, then
	 * scaled exactly to fit the canvas while keeping its aspect ratio.
	 */
	private Bitmap getLoadingScreenImage(Context context, String imageFilepath, int canvasWidth, int canvasHeight) {

		if (imageFilepath == null) {
			return null;
		}

		// Load the image bounds.
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// Fills outWidth and outHeight without allocating pixel memory, so very large files cost
		// little to measure.
		bitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilepath, bitmapOptions);

		// Calculate the scale factor relative to the desired image size.
		float widthScale = (float)bitmapOptions.outWidth / (float)canvasWidth;
		float heightScale = (float)bitmapOptions.outHeight / (float)canvasHeight;
		// Taking the larger ratio makes both dimensions fit. A 2000x3000 image on a 972x1728
		// canvas gives 2.058 and 1.736, so the scale is 2.058, the target is 972x1458, and
		// sampling uses 2.
		float scale = Math.max(widthScale, heightScale);
		// Clamped to at least 1 because images smaller than the canvas give a scale below 1:
		// 500x800 gives 0.514, which rounds to 1, and the image is later enlarged to 972x1555.
		int scaleApprox = Math.max(Math.round(scale), 1);

		// Determine the image width and height.
		int imageWidth = Math.round(bitmapOptions.outWidth / scale);
		int imageHeight = Math.round(bitmapOptions.outHeight / scale);

		// Load the image.
		bitmapOptions = new BitmapFactory.Options();
		// Sampling decodes a smaller bitmap to save memory; the decoder may use a power of two no
		// larger than this, and the exact scaling below removes any difference.
		bitmapOptions.inSampleSize = scaleApprox;
		// Returns null when the file cannot be decoded, which sends the caller to the icon
		// fallback.
		Bitmap image = BitmapFactory.decodeFile(imageFilepath, bitmapOptions);
		if (image == null) {
			return null;
		}

		// Resize the loading screen image.
		Bitmap resizedImage = null;
		// Scales only when the sampled size differs from the target. The original is recycled
		// either way, so if createScaledBitmap throws, null is returned and the icon fallback is
		// used.
		if (image.getWidth() != imageWidth || image.getHeight() != imageHeight) {
			try {
				resizedImage = Bitmap.createScaledBitmap(image, imageWidth, imageHeight, true);
			}
			catch (Exception e) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem creating loading screen image bitmap");
			}

			// Reclaim the original image memory.
			image.recycle();
			image = null;
		}
		else
			resizedImage = image;

		return resizedImage;
	}

	/**
	 * Returns null before createContentView and after cleanUpWebView.
	 */
	public WebView getWebView() {
		return (mWebView);
	}

	/* Free the web view resources when they are not in use. */
	public void freeWebView() {

		// Does nothing when there is no web view. Unlike cleanUpWebView, the reference is kept.
		if (mWebView == null) {
			return;
		}

		mWebView.free();
	}

	/* Clean-up resources views. */
	public void cleanUpWebView() {

		if (mWebView == null) {
			return;
		}

		// Dropping the reference makes later freeWebView and cleanUpWebView calls do nothing and
		// makes getWebView return null; System.gc only asks the runtime for a collection.
		mWebView.cleanUp();
		mWebView = null;
		System.gc();
	}

	/**
	 * Sets the content layout to the initial size times scale, e.g. 800x480 at 1.5 becomes
	 * 1200x720; both children match it. Requires createContentView to have run, and always returns
	 * true.
	 */
	public boolean updateResourceViews(Context context, int initWidth, int initHeight, float scale) {

		// Scale the content layout.
		ViewGroup.LayoutParams contentViewLayoutParams = mContentLayout.getLayoutParams();
		contentViewLayoutParams.width = Math.round(scale * initWidth);
		contentViewLayoutParams.height = Math.round(scale * initHeight);

		return true;
	}

	public void showLoadingScreen() {
		// The check skips redundant visibility changes when the overlay is already visible.
		if (mLoadingScreenLayout.getVisibility() != View.VISIBLE) {
			mLoadingScreenLayout.setVisibility(View.VISIBLE);
		}
	}

	public void hideLoadingScreen() {
		// GONE removes the overlay from layout as well as from view, leaving the web view beneath
		// fully exposed.
		if (mLoadingScreenLayout.getVisibility() != View.GONE) {
			mLoadingScreenLayout.setVisibility(View.GONE);
		}
	}
}
