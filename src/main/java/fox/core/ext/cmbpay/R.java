package fox.core.ext.cmbpay;

public final class R {

	private R() {}

	public static final class styleable {
		private styleable(){}
		/**
		 * Must be a color value, in the form of "<code><i>#rgb</i></code>", "<code><i>#argb</i></code>",
"<code><i>#rrggbb</i></code>", or "<code><i>#aarrggbb</i></code>".
		 */
		public static final int SpinKitView_SpinKit_Color= 0;
		/**
		 * May be one of the following constant values.
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>ChasingDots</code></td><td>0</td><td></td></tr>
<tr><td><code>Circle</code></td><td>1</td><td></td></tr>
<tr><td><code>CubeGrid</code></td><td>2</td><td></td></tr>
<tr><td><code>DoubleBounce</code></td><td>3</td><td></td></tr>
<tr><td><code>FadingCircle</code></td><td>4</td><td></td></tr>
<tr><td><code>FoldingCube</code></td><td>5</td><td></td></tr>
<tr><td><code>MultiplePulse</code></td><td>6</td><td></td></tr>
<tr><td><code>MultiplePulseRing</code></td><td>7</td><td></td></tr>
<tr><td><code>Pulse</code></td><td>8</td><td></td></tr>
<tr><td><code>PulseRing</code></td><td>9</td><td></td></tr>
<tr><td><code>RotatingCircle</code></td><td>10</td><td></td></tr>
<tr><td><code>RotatingPlane</code></td><td>11</td><td></td></tr>
<tr><td><code>ThreeBounce</code></td><td>12</td><td></td></tr>
<tr><td><code>WanderingCubes</code></td><td>13</td><td></td></tr>
<tr><td><code>Wave</code></td><td>14</td><td></td></tr>
</table>
		 */
		public static final int SpinKitView_SpinKit_Style= 1;
		public static final int[] SpinKitView={
			0x7f040001, 0x7f040002
		};
	}

	public static final class layout {
		private layout(){}
		public static final int fox_loading_dialog=0x7f0b0054;
		public static final int cmbtitlebar=0x7f0b0038;
		public static final int cmbwebview=0x7f0b0039;
	}

	public static final class raw {
		private raw(){}
		/**
		 * 设备类型映射
		 */
		public static final int devicetype_mapping=0x7f0e0001;
		public static final int errorpage=0x7f0e0003;
		/**
		 * 默认文件类型映射
		 */
		public static final int mimetype_mapping=0x7f0e0006;
	}

	public static final class string {
		private string(){}
		/**
		 * 安全域配置文集件
		 */
		public static final int fox_core_security_scopes=0x7f0f0075;
		public static final int app_name=0x7f0f0031;
		/**
		 * 资源加载源数据目录
		 */
		public static final int fox_ninetales_metadata_dir=0x7f0f0089;
		/**
		 * 执行编码
		 */
		public static final int fox_ninetales_encoding=0x7f0f0087;
		public static final int fox_ninetales_main_app_name=0x7f0f0088;
		/**
		 * 全局访问源
		 */
		public static final int fox_core_default_origin=0x7f0f0071;
		/**
		 * 配置本地文集合
		 */
		public static final int fox_core_configuration_file=0x7f0f006f;
		/**
		 * 配置本地文集合
		 */
		public static final int fox_core_configuration_custom_file=0x7f0f006e;
		/**
		 * 设备类型映射
		 */
		public static final int fox_core_deviceType_mapping=0x7f0f0072;
		/**
		 * 自定义设备类型映射
		 */
		public static final int fox_core_custom_device_mapping=0x7f0f0070;
		public static final int fox_core_cdn=0x7f0f006d;
		/**
		 * 更新任务文件
		 */
		public static final int fox_core_version_updateTasks=0x7f0f007c;
		/**
		 * 远端
		 */
		public static final int fox_core_version_h5_remote=0x7f0f007a;
		/**
		 * 本地
		 */
		public static final int fox_core_version_cnd_local=0x7f0f0077;
		/**
		 * 本地
		 */
		public static final int fox_core_version_h5_local=0x7f0f0079;
		public static final int fox_core_version_mark_file=0x7f0f007b;
		/**
		 * 文件类型映射
		 */
		public static final int fox_core_mimeType_file=0x7f0f0074;
		/**
		 * apk更新任务文件
		 */
		public static final int fox_core_version_apk_updateTasks=0x7f0f0076;
		/**
		 * 远端
		 */
		public static final int fox_core_version_cnd_remote=0x7f0f0078;
		/**
		 * 设备类型映射
		 */
		public static final int fox_core_device_mapping=0x7f0f0073;
	}

	public static final class style {
		private style(){}
		public static final int Fox_Loading=0x7f1000aa;
		public static final int Fox_Loading_Anim=0x7f1000ab;
		/**
		 * SpinKitView base style.
		You must add the <b>SpinKit_Style</b> attribute to tell what's the kind of progressbar you want to display.
		You may add the <b>SpinKit_Color</b> if you want only one color for the progressbar.
		 */
		public static final int SpinKitView=0x7f1000cf;
		/**
		 * Chasing Dots style overlay
		 */
		public static final int SpinKitView_ChasingDots=0x7f1000d0;
		/**
		 * Circle style overlay
		 */
		public static final int SpinKitView_Circle=0x7f1000d1;
		/**
		 * Cube Grid style overlay
		 */
		public static final int SpinKitView_CubeGrid=0x7f1000d2;
		/**
		 * Double Bounce style overlay
		 */
		public static final int SpinKitView_DoubleBounce=0x7f1000d3;
		/**
		 * Fading Circle style overlay
		 */
		public static final int SpinKitView_FadingCircle=0x7f1000d4;
		/**
		 * Folding Cube style overlay
		 */
		public static final int SpinKitView_FoldingCube=0x7f1000d5;
		public static final int SpinKitView_Large=0x7f1000d6;
		/**
		 * Chasing Dots style overlay
		 */
		public static final int SpinKitView_Large_ChasingDots=0x7f1000d7;
		/**
		 * Circle style overlay
		 */
		public static final int SpinKitView_Large_Circle=0x7f1000d8;
		/**
		 * Cube Grid style overlay
		 */
		public static final int SpinKitView_Large_CubeGrid=0x7f1000d9;
		/**
		 * Double Bounce style overlay
		 */
		public static final int SpinKitView_Large_DoubleBounce=0x7f1000da;
		/**
		 * Fading cCircle style overlay
		 */
		public static final int SpinKitView_Large_FadingCircle=0x7f1000db;
		/**
		 * Folding Cube style overlay
		 */
		public static final int SpinKitView_Large_FoldingCube=0x7f1000dc;
		/**
		 * Multiple Pulse style overlay
		 */
		public static final int SpinKitView_Large_MultiplePulse=0x7f1000dd;
		/**
		 * Multiple Pulse Ring style overlay
		 */
		public static final int SpinKitView_Large_MultiplePulseRing=0x7f1000de;
		/**
		 *
		         Pulse style overlay
		 */
		public static final int SpinKitView_Large_Pulse=0x7f1000df;
		/**
		 * Pulse Ring style overlay
		 */
		public static final int SpinKitView_Large_PulseRing=0x7f1000e0;
		/**
		 * Rotating Circle style overlay
		 */
		public static final int SpinKitView_Large_RotatingCircle=0x7f1000e1;
		/**
		 * Rotating Plane style overlay
		 */
		public static final int SpinKitView_Large_RotatingPlane=0x7f1000e2;
		/**
		 * Three Bounce style overlay
		 */
		public static final int SpinKitView_Large_ThreeBounce=0x7f1000e3;
		/**
		 * Wandering Cubes style overlay
		 */
		public static final int SpinKitView_Large_WanderingCubes=0x7f1000e4;
		/**
		 * Wave style overlay
		 */
		public static final int SpinKitView_Large_Wave=0x7f1000e5;
		/**
		 * Multiple Pulse style overlay
		 */
		public static final int SpinKitView_MultiplePulse=0x7f1000e6;
		/**
		 * Multiple Pulse Ring style overlay
		 */
		public static final int SpinKitView_MultiplePulseRing=0x7f1000e7;
		/**
		 * Pulse style overlay
		 */
		public static final int SpinKitView_Pulse=0x7f1000e8;
		/**
		 * Pulse Ring style overlay
		 */
		public static final int SpinKitView_PulseRing=0x7f1000e9;
		/**
		 * Rotating Circle style overlay
		 */
		public static final int SpinKitView_RotatingCircle=0x7f1000ea;
		/**
		 * Rotating Plane style overlay
		 */
		public static final int SpinKitView_RotatingPlane=0x7f1000eb;
		public static final int SpinKitView_Small=0x7f1000ec;
		/**
		 * Chasing Dots style overlay
		 */
		public static final int SpinKitView_Small_ChasingDots=0x7f1000ed;
		/**
		 * Circle style overlay
		 */
		public static final int SpinKitView_Small_Circle=0x7f1000ee;
		/**
		 * Cube Grid style overlay
		 */
		public static final int SpinKitView_Small_CubeGrid=0x7f1000ef;
		/**
		 * Double Bounce style overlay
		 */
		public static final int SpinKitView_Small_DoubleBounce=0x7f1000f0;
		/**
		 * Fading Circle style overlay
		 */
		public static final int SpinKitView_Small_FadingCircle=0x7f1000f1;
		/**
		 *
		         Folding Cube style overlay
		 */
		public static final int SpinKitView_Small_FoldingCube=0x7f1000f2;
		/**
		 * Multiple Pulse style overlay
		 */
		public static final int SpinKitView_Small_MultiplePulse=0x7f1000f3;
		/**
		 * Multiple Pulse Ring style overlay
		 */
		public static final int SpinKitView_Small_MultiplePulseRing=0x7f1000f4;
		/**
		 * Pulse style overlay
		 */
		public static final int SpinKitView_Small_Pulse=0x7f1000f5;
		/**
		 * Pulse Ring style overlay
		 */
		public static final int SpinKitView_Small_PulseRing=0x7f1000f6;
		/**
		 * Rotating Circle style overlay
		 */
		public static final int SpinKitView_Small_RotatingCircle=0x7f1000f7;
		/**
		 * Rotating Plane style overlay
		 */
		public static final int SpinKitView_Small_RotatingPlane=0x7f1000f8;
		/**
		 * Three Bounce style overlay
		 */
		public static final int SpinKitView_Small_ThreeBounce=0x7f1000f9;
		/**
		 * Wandering Cubes style overlay
		 */
		public static final int SpinKitView_Small_WanderingCubes=0x7f1000fa;
		/**
		 * Wave style overlay
		 */
		public static final int SpinKitView_Small_Wave=0x7f1000fb;
		/**
		 * Three Bounce style overlay
		 */
		public static final int SpinKitView_ThreeBounce=0x7f1000fc;
		/**
		 * Wandering Cubes style overlay
		 */
		public static final int SpinKitView_WanderingCubes=0x7f1000fd;
		/**
		 * Wave style overlay
		 */
		public static final int SpinKitView_Wave=0x7f1000fe;
	}

	public static final class integer {
		private integer(){}
		public static final int fox_core_loading_style=0x7f0a0006;
		public static final int fox_ninetales_full_duration=0x7f0a0007;
		public static final int fox_ninetales_porcess_height=0x7f0a0009;
		public static final int fox_ninetales_haft_duration=0x7f0a0008;
		public static final int fox_ninetales_toolbar_height=0x7f0a000a;
		public static final int fox_ninetales_toolbar_text_size=0x7f0a000b;
	}

	public static final class id {
		private id(){}
		public static final int ChasingDots=0x7f090002;
		public static final int WanderingCubes=0x7f090013;
		public static final int spin_kit=0x7f0901c5;
		public static final int PulseRing=0x7f09000d;
		public static final int Wave=0x7f090014;
		public static final int Pulse=0x7f09000c;
		public static final int MultiplePulseRing=0x7f09000b;
		public static final int MultiplePulse=0x7f09000a;
		public static final int RotatingCircle=0x7f09000e;
		public static final int RotatingPlane=0x7f09000f;
		public static final int Circle=0x7f090003;
		public static final int ThreeBounce=0x7f090012;
		public static final int CubeGrid=0x7f090004;
		public static final int webview1=0x7f090222;
		public static final int titleBar=0x7f0901e3;
		public static final int title=0x7f0901e2;
		public static final int cmb_progressBar=0x7f090076;
		public static final int FoldingCube=0x7f090008;
		public static final int DoubleBounce=0x7f090005;
		public static final int back=0x7f09003d;
		public static final int FadingCircle=0x7f090007;
	}

	public static final class drawable {
		private drawable(){}
		public static final int fox_ninetales_back=0x7f080094;
		public static final int cmb_progressbar=0x7f08007a;
		public static final int back=0x7f08005c;
	}

	public static final class color {
		private color(){}
		public static final int fox_ninetales_bar_bg_color=0x7f0600a6;
		public static final int fox_ninetales_title_txt_color=0x7f0600a8;
		public static final int fox_ninetales_porcess_color=0x7f0600a7;
		public static final int cmb_white=0x7f060054;
		public static final int cmb_black=0x7f060053;
	}

	public static final class anim {
		private anim(){}
		public static final int fox_loading_exit=0x7f01000d;
	}

	public static final class animator {
		private animator(){}
		public static final int fox_ninetales_fate_enter=0x7f020002;
		public static final int fox_ninetales_fate_exit=0x7f020003;
		public static final int fox_ninetales_hold=0x7f020004;
		public static final int fox_ninetales_slide_left_enter=0x7f020005;
		public static final int fox_ninetales_slide_left_exit=0x7f020006;
		public static final int fox_ninetales_slide_right_enter=0x7f020007;
		public static final int fox_ninetales_slide_right_exit=0x7f020008;
	}

	public static final class attr {
		private attr(){}
		/**
		 * Must be a color value, in the form of "<code><i>#rgb</i></code>", "<code><i>#argb</i></code>",
"<code><i>#rrggbb</i></code>", or "<code><i>#aarrggbb</i></code>".
		 */
		public static final int SpinKit_Color=0x7f040001;
		/**
		 * May be one of the following constant values.
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>ChasingDots</code></td><td>0</td><td></td></tr>
<tr><td><code>Circle</code></td><td>1</td><td></td></tr>
<tr><td><code>CubeGrid</code></td><td>2</td><td></td></tr>
<tr><td><code>DoubleBounce</code></td><td>3</td><td></td></tr>
<tr><td><code>FadingCircle</code></td><td>4</td><td></td></tr>
<tr><td><code>FoldingCube</code></td><td>5</td><td></td></tr>
<tr><td><code>MultiplePulse</code></td><td>6</td><td></td></tr>
<tr><td><code>MultiplePulseRing</code></td><td>7</td><td></td></tr>
<tr><td><code>Pulse</code></td><td>8</td><td></td></tr>
<tr><td><code>PulseRing</code></td><td>9</td><td></td></tr>
<tr><td><code>RotatingCircle</code></td><td>10</td><td></td></tr>
<tr><td><code>RotatingPlane</code></td><td>11</td><td></td></tr>
<tr><td><code>ThreeBounce</code></td><td>12</td><td></td></tr>
<tr><td><code>WanderingCubes</code></td><td>13</td><td></td></tr>
<tr><td><code>Wave</code></td><td>14</td><td></td></tr>
</table>
		 */
		public static final int SpinKit_Style=0x7f040002;
		public static final int SpinKitViewStyle=0x7f040000;
	}
}
