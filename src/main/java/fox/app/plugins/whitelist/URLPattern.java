package fox.app.plugins.whitelist;

import fox.core.resource.FileAccessor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLPattern {
	private Pattern pattern;

	public URLPattern(String value) {
		// Web URLs are kept as they are, as a case-insensitive regular expression.
		if (value.startsWith("https://") || value.startsWith("http://")) {
			this.pattern = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
			return;
		}

		// 本地文件转换
		FileAccessor fileAccessor = FileAccessor.getInstance();
		String absPath = fileAccessor.constructAbsolutePath(value);

		StringBuilder sb = new StringBuilder();
		sb.append("file:///");
		if (absPath.startsWith("/")) {
			sb.append(absPath.substring(1));
		}
		this.pattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
	}

	public boolean match(String url) {
		Matcher matcher = pattern.matcher(url);
		// matches() requires the whole URL to fit the pattern, not just a part of it.
		return matcher.matches();
	}
}
