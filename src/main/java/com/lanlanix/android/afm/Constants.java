package com.lanlanix.android.afm;

/**
 * 静态变量
 * 
 */
final class Constants {
    /** 数据 key */
    static final String KEY_FILE_ICON = "file_icon", KEY_FILE_NAME = "file_name", KEY_FILE_SIZE = "file_size",
            KEY_FILE_LAST_MODIFIED = "file_last_modified", KEY_FILE_EXTENSION = "file_extension", KEY_APK_PATH = "apk_path",
            KEY_FILE_PERMISSION = "file_permission", KEY_FILE_CHECKED = "file_checked", KEY_APP_CHECKED = "app_checked",
            KEY_APP_ICON = "app_icon", KEY_APP_NAME = "app_name", KEY_APP_SIZE = "app_size",
            KEY_APP_VERSION = "app_version", KEY_APP_DATE = "app_date", KEY_PACK_NAME = "pack_name",
            KEY_MENU_ICON = "menu_icon", KEY_MENU_NAME = "menu_name", KEY_UNHIDE_PATH = "key_unhide_path";

    /** 文件菜单对话框 id */
    static final int DIALOG_VIEW = 0;
    /** 编辑对话框 id */
    static final int DIALOG_EDIT = 1;
    /** 排序对话框 id */
    static final int DIALOG_SORT = 2;
    /** 导航对话框 id */
    static final int DIALOG_NAV = 3;
    /** 关于对话框 id */
    static final int DIALOG_ABOUT = 4;
    /** 帮助对话框 id */
    static final int DIALOG_HELP = 5;
    /** 创建对话框 id */
    static final int DIALOG_CREATE = 6;
    /** 重命名对话框 id */
    static final int DIALOG_RENAME = 7;
    /** 进度对话框 id */
    static final int DIALOG_PROGRESS = 8;
    /** 复制确认对话框 id */
    static final int DIALOG_CONFIRM_COPY = 9;
    /** 移动确认对话框 id */
    static final int DIALOG_CONFIRM_MOVE = 10;
    /** 重命名确认对话框 id */
    static final int DIALOG_CONFIRM_RENAME = 11;
    /** 删除确认对话框 id */
    static final int DIALOG_CONFIRM_DELETE = 12;
    /** 文件目录上下文菜单对话框 id */
    static final int DIALOG_CONTEXT_DIR = 13;
    /** 文件上下文菜单对话框 id */
    static final int DIALOG_CONTEXT_FILE = 14;
    /** 文件目录详情对话框 id */
    static final int DIALOG_DIR_DETAIL = 15;
    /** 文件详情对话框 id */
    static final int DIALOG_FILE_DETAIL = 16;
    /** 解压确认对话框 id */
    static final int DIALOG_CONFIRM_EXTRACT = 17;
    /** 压缩确认对话框 id */
    static final int DIALOG_CONFIRM_COMPRESS = 18;
    /** 打开方式对话框 id */
    static final int DIALOG_OPEN_AS = 19;
    /** 高级用户提示对话框 id */
    static final int DIALOG_ADVANCED_USER_PROMPT = 23;
    /** 安装提示对话框 id */
    static final int DIALOG_INSTALL_PROMPT = 22;
    /** 排序按名字升序 */
    static final int SORT_BY_NAME_ASCE = 24;
    /** 排序按名字降序 */
    static final int SORT_BY_NAME_DESC = 25;
    /** 排序按大小升序 */
    static final int SORT_BY_SIZE_ASCE = 26;
    /** 排序按大小降序 */
    static final int SORT_BY_SIZE_DESC = 27;
    /** 排序按日期升序 */
    static final int SORT_BY_DATE_ASCE = 28;
    /** 排序按日期降序 */
    static final int SORT_BY_DATE_DESC = 29;
    /** 排序按类型升序 */
    static final int SORT_BY_TYPE_ASCE = 30;
    /** 排序按类型降序 */
    static final int SORT_BY_TYPE_DESC = 31;
    /** 密码设置对话框 */
    static final int DIALOG_SET_PASSWORD = 30;
    /** 密码登录对话框 */
    static final int DIALOG_LOGIN = 31;
    /** 搜索结果各项操作对话框 id */
    static final int DIALOG_SEARCH_RESULT_OPTION = 122;
    /** 路径名 */
    static final String BUNDLE_PATH = "bundle_path";
    /** 搜索结果文件List */
    static final String BUNDLE_SEARCH_RESULT = "bundle_search_result";  
    /** Android Market 安装 atm URI */
    static final String URI_ATM = "market://search?q=pname:com.lanlanix.android.atm";
    /** Android Market 评分 URI */
    static final String URI_RATE = "market://details?id=com.lanlanix.android.afm";
    /** Android Market More URI */
    static final String URI_MORE = "market://search?q=pub:\"Adao Team\"";
    
}
