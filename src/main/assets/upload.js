// Checks each chosen file's extension, then sends its name and uploads it.
var supported = /\.(supportExtensionPlaceholder)$/i;
var statusLine = document.getElementById("status");

async function upload(file) {
    if (!supported.test(file.name)) {
        statusLine.textContent = "不支持的文件格式: " + file.name;
        return;
    }
    await fetch("/send_file_name?filename=" + encodeURIComponent(file.name), {method: "POST"});
    var form = new FormData();
    form.append("file", file);
    await fetch("/files", {method: "POST", body: form});
    statusLine.textContent = "上传完成: " + file.name;
}

document.getElementById("file").addEventListener("change", async function () {
    for (var i = 0; i < this.files.length; i++) {
        await upload(this.files[i]);
    }
    this.value = "";
});
