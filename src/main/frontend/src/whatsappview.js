// WhatsApp chat page script: init(view, textArea) makes the message box take dropped files
// (view.$server.dropFile(dataUrl, name)) and pasted images (view.$server.pastFile(dataUrl)).
window.init = function (view, textArea) {
  const readAsDataUrl = (file, done) => {
    const reader = new FileReader();
    reader.onloadend = () => done(reader.result);
    reader.readAsDataURL(file);
  };
  textArea.addEventListener('dragover', (e) => e.preventDefault());
  textArea.addEventListener('drop', (e) => {
    e.preventDefault();
    for (const file of e.dataTransfer.files) {
      readAsDataUrl(file, (data) => view.$server.dropFile(data, file.name));
    }
  });
  textArea.addEventListener('paste', (e) => {
    for (const item of (e.clipboardData || {}).items || []) {
      if (item.type && item.type.startsWith('image/')) {
        readAsDataUrl(item.getAsFile(), (data) => view.$server.pastFile(data));
      }
    }
  });
};
